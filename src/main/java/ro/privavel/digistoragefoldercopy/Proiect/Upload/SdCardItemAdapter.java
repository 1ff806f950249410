/*
 * Supplies list rows for an array of files, each showing the name, a size, a relative modification
 * time and a directory or file icon, and keeps the set of positions checked in multi-select mode.
 * The owning activity calls selectView as rows are checked, reads getSelectedIds when uploading
 * and calls removeSelection when the mode ends; each of these changes calls notifyDataSetChanged
 * so the rows are redrawn. Directory sizes come from getFolderSize, which walks the whole subtree
 * each time that row is drawn.
 */
package ro.privavel.digistoragefoldercopy.Proiect.Upload;

import android.content.Context;
import android.graphics.Color;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

import ro.privavel.digistoragefoldercopy.R;

public class SdCardItemAdapter extends ArrayAdapter<File> {

	Context context;  
	int layoutResourceId;   
	/**
	 * Position to true for each checked row; unchecked positions are deleted, not stored as false.
	 */
	private SparseBooleanArray mSelectedItemsIds;
	/**
	 * The same array passed to the superclass; getView indexes it by position.
	 */
	File data[] = null;
	LayoutInflater inflater;
	public SdCardItemAdapter(final Context context , int layoutResourceId, File[] data) {
		super(context, layoutResourceId, data);
		this.context = context;
		this.mSelectedItemsIds = new SparseBooleanArray();
		this.inflater = LayoutInflater.from(context);
		this.layoutResourceId = layoutResourceId;
		this.data = data;


	}

	/**
	 * Sums the lengths of all files below dir, recursing into each entry that is not a regular
	 * file. A directory whose listFiles returns null, such as one that cannot be read, adds 0, as
	 * does an empty one. Example: a folder with a 100-byte file and a subfolder holding a 50-byte
	 * file gives 150.
	 */
	public static long getFolderSize(final File dir) {
		long size = 0;
		File[] dirres = dir.listFiles();
		if(dirres!=null){
			for (int i = 0; i < dirres.length; i++) {
				if (dirres[i].isFile()) {
					size += dirres[i].length();
				}
				else{
					size += getFolderSize(dirres[i]);}
			}
		}
		return size;
	}

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {


		ViewHolder holder = null;
		View row = convertView;

		// A recycled row already carries its holder in its tag, so view lookups only happen for
		// newly inflated rows.
		if(row ==null){
			holder = new ViewHolder();
			row = inflater.inflate(R.layout.list_item_adapter, null);
			holder.titlu = (TextView)row.findViewById(R.id.titlu);
			holder.size = (TextView) row.findViewById(R.id.size);
			holder.img = (ImageView)row.findViewById(R.id.img);
			row.setTag(holder);
		}
		else
		{
			holder = (ViewHolder)row.getTag();
		}

		holder.titlu.setText(data[position].getName());
		holder.titlu.setTextColor(Color.BLACK);
		// Age in milliseconds, with s as whole days rounded down. Any timestamp in the future
		// gives a negative age and reads "less than a minute ago".
		long times = System.currentTimeMillis() - data[position].lastModified(); 
		long ms =1000 * 60 * 60*24; 
		long s =  times/ms ; 
		String modifiedAgo ="";
		if(s<1) {
			if(times <1000*60)
				modifiedAgo =  "less than a minute ago" ;
			else
				if(times < 1000*60*60 )
					modifiedAgo =  "less than an hour ago" ;	
				else
					if(times < 1000*60*60*24 ){
						// Hours rounded down: 90 minutes gives 1, shown as "1 hour ago"; from 2
						// hours the plural is used.
						if(times /(1000 * 60 * 60) <= 1)
							modifiedAgo =   times/(1000 * 60 * 60)  + " hour ago" ;
						else	
							modifiedAgo =   times/(1000 * 60 * 60)  + " hours ago" ;
					}
		}
		else 
			if(s==1)
				modifiedAgo =   s  + " day ago" ;
			else
				if(s<7)
					modifiedAgo =   s  + " days ago" ; 
				else
					if(s<30){
						// From 7 to 29 days, weeks rounded down: 20 days gives "2 weeks ago".
						if(s/7 == 1)
							modifiedAgo =   s/7  + " week ago" ; 
						else
							modifiedAgo =   s/7  + " weeks ago" ; 
					}	
					else
						if(s<365)
						{
							// From 30 to 364 days, counted in 30-day months: 45 days gives "1
							// month ago".
							if(s/30 == 1)
								modifiedAgo =   s/30  + " month ago" ; 
							else
								modifiedAgo =   s/30  + " months ago" ; 
						}
						else
						{
							// From 365 days up, years rounded down: 800 days gives "2 years ago".
							if(s/365 == 1)
								modifiedAgo =   s/365  + " year ago" ; 
							else
							modifiedAgo =   s/365  + " years ago" ; 
						}


		if(data[position].isDirectory()){	
			holder.size.setVisibility(View.VISIBLE);
			// Recomputed on every draw, including after each selection change, since those redraw
			// the list.
			long size = getFolderSize(data[position]);
			// Under 1024 bytes the size shows in bytes; from there each step divides by 1024 for
			// KB, MB and GB with two decimals.
			if(size<1024){
				if(size > 1)
					holder.size.setText(size+" B, modified "+modifiedAgo);
				else
					holder.size.setText(size+" B, modified "+modifiedAgo);
			}
			else
			{
				// Divided as a double, so the fraction stays and 1536 B shows "1.50 KB".
				double dimensiune = size/1024.0;
				if( dimensiune <1024) {
					if(dimensiune>1)
						holder.size.setText(String.format("%.2f  KB, modified %s", dimensiune, modifiedAgo));
					else
						holder.size.setText(String.format("%.2f  KB, modified %s", dimensiune, modifiedAgo));
				}
				else{
					// Example: 5,242,880 bytes gives 5120.0 KB, then 5.00 MB.
					dimensiune = dimensiune/1024;
					if( dimensiune <1024){
						if(dimensiune>1)
							holder.size.setText(String.format("%.2f  MB, modified %s", dimensiune, modifiedAgo));
						else
							holder.size.setText(String.format("%.2f  MB, modified %s", dimensiune, modifiedAgo));
					}
					else{
						dimensiune = dimensiune/1024;
						if( dimensiune <1024){
							if(dimensiune>1)
								holder.size.setText(String.format("%.2f  GB, modified %s", dimensiune, modifiedAgo));
							else
								holder.size.setText(String.format("%.2f  GB, modified %s", dimensiune, modifiedAgo));
						}
					}	
				}
			}
			holder.size.setTextColor(Color.BLACK);

			holder.img.setImageResource(R.drawable.directory_icon);
		}
		else{
			holder.size.setVisibility(View.VISIBLE);
			if(data[position].length()<1024){
				if(data[position].length()>1)
					holder.size.setText(data[position].length()+" B, modified "+modifiedAgo);
				else
					holder.size.setText(data[position].length()+" B, modified "+modifiedAgo);
			}
			else
			{
				// String.format uses the device's default locale, so the decimal separator follows
				// it.
				double dimensiune = data[position].length()/1024.0;
				if( dimensiune <1024) {
					if(dimensiune > 1)
						holder.size.setText(String.format("%.2f  KB, modified %s", dimensiune, modifiedAgo));
					else
						holder.size.setText(String.format("%.2f  KB, modified %s", dimensiune, modifiedAgo));
				}
				else{
					dimensiune = dimensiune/1024;
					if( dimensiune <1024){
						if(dimensiune>1)
							holder.size.setText(String.format("%.2f  MB, modified %s", dimensiune, modifiedAgo));
						else
							holder.size.setText(String.format("%.2f  MB, modified %s", dimensiune, modifiedAgo));
					}
					else{
						dimensiune = dimensiune/1024;
						if( dimensiune <1024){
							if(dimensiune>1)
								holder.size.setText(String.format("%.2f  GB, modified %s", dimensiune, modifiedAgo));
							else
								holder.size.setText(String.format("%.2f  GB, modified %s", dimensiune, modifiedAgo));
						}
					}
				}

			}	
			holder.size.setTextColor(Color.BLACK);
			holder.img.setImageResource(0);
			holder.img.setImageResource(R.drawable.file_icon);
		}
		return row;
	}





	/**
	 * SparseBooleanArray.get returns false for an absent position, so an unchecked row becomes
	 * checked.
	 */
	public void toggleSelection(final int position) {
		selectView(position, !mSelectedItemsIds.get(position));
	}   

	public void removeSelection() {
		// A new array rather than a clear, so a set returned earlier by getSelectedIds keeps its
		// contents.
		mSelectedItemsIds = new SparseBooleanArray();
		notifyDataSetChanged();
	}   

	public void selectView(final int position, final boolean value) {
		if (value)
			mSelectedItemsIds.put(position, value);
		else
			mSelectedItemsIds.delete(position);
		notifyDataSetChanged();
	}   

	public int getSelectedCount() {
		// Counts checked rows only, since unchecked ones are deleted.
		return mSelectedItemsIds.size();
	}   

	public SparseBooleanArray getSelectedIds() {
		// Returns the live set, not a copy; later selectView calls change what the caller holds
		// until removeSelection replaces it.
		return mSelectedItemsIds;
	} 


	/**
	 * Cached child views of one row, stored in that row's tag.
	 */
	private class ViewHolder{
		TextView titlu;
		TextView size;
		ImageView img;
	}

}
