/*
 * Backs a list view of Item rows with a case-insensitive name filter and position-based
 * multi-selection. data is the list currently shown and data2 is the full list from the
 * constructor. The filter searches data2 and publishResults swaps data for the matches, or back to
 * data2 when the query is empty. getCount and getView both read data, so each filter pass changes
 * what is drawn. Selection lives in a SparseBooleanArray keyed by row position in the shown list,
 * not by item.
 */
package ro.privavel.digistoragefoldercopy.Proiect;

import android.content.Context;
import android.graphics.Color;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import ro.privavel.digistoragefoldercopy.R;

public class ListItemAdapter extends ArrayAdapter<Item> {
    Context context;
    LayoutInflater inflater;
    int layoutResourceId;
    /**
     * Starts as the same list object as data2; filtering replaces it with a new list of matches.
     */
    ArrayList<Item> data = null;
    ArrayList<Item> data2 = null;
    Context mContext;
    Filter myFilter = new Filter() {

        // Matches by substring on lower-cased names, so "doc" keeps "MyDocs.txt". When the
        // constraint or data is null, the result is returned with null values and a count of 0.
        protected Filter.FilterResults performFiltering(CharSequence constraint) {
            Filter.FilterResults filterResults = new Filter.FilterResults();
            ArrayList<Item> tempList = new ArrayList<Item>();

            //constraint is the text to filter against.
            //data2 is the full data set filtered from
            if (constraint != null && data != null) {
                int length = data2.size();

                for (int i = 0; i < length; i++) {
                    Item si = data2.get(i);

                    if (si.getName().toLowerCase().contains(constraint.toString().toLowerCase())) {
                        Log.v("Mesaj", "No " + i + " " + si.getName());
                        tempList.add(si);

                    }
                }

                filterResults.values = tempList;
                filterResults.count = tempList.size();
            }

            return filterResults;

        }

        @Override
        protected void publishResults(CharSequence contraint, Filter.FilterResults results) {
            if (contraint.length() == 0) {
                data = data2;
            } else {
                data = (ArrayList<Item>) results.values;
            }

            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();

            }
        }
    };

    private SparseBooleanArray mSelectedItemsIds;

    /**
     * data and data2 both reference the caller's list, which is also handed to the superclass.
     */
    public ListItemAdapter(Context context, int layoutResourceId, ArrayList<Item> data) {
        super(context, layoutResourceId, data);
        this.context = context;
        mSelectedItemsIds = new SparseBooleanArray();
        inflater = LayoutInflater.from(context);
        this.layoutResourceId = layoutResourceId;
        this.data = data;
        this.data2 = data;

    }

    @Override
    public Filter getFilter() {
        return myFilter;
    }

    /**
     * The count comes from data rather than the superclass's list, so filtered results shorten the
     * list.
     */
    public int getCount() {

        return this.data.size();
    }

    /**
     * Reuses convertView through the ViewHolder stored in its tag. New rows inflate the fixed
     * list_item_adapter layout, not layoutResourceId.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.list_item_adapter, null);
            holder.titlu = (TextView) convertView.findViewById(R.id.titlu);
            holder.size = (TextView) convertView.findViewById(R.id.size);
            holder.img = (ImageView) convertView.findViewById(R.id.img);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.titlu.setText(data.get(position).getName());

        holder.titlu.setTextColor(Color.BLACK);
        // Of the directories, only the "/" entry shows usage text; every other directory gets
        // empty size text.
        if (data.get(position).getType().equals("dir")) {
            if ("/".equals(data.get(position).getPath())) {
                holder.size.setVisibility(View.VISIBLE);
                long usedMb = data.get(position).getData();
                int marime = 0;
                String s = "MB";
                // Integer division drops the remainder: 2560 used MB shows "2 GB", while exactly
                // 1024 is not above the limit and shows "1024 MB". A modified value of 16384 shows
                // "16 GB".
                if ((int) usedMb > 1024) {
                    marime = (int) usedMb / 1024;
                    s = "GB";
                } else marime = (int)usedMb;
                holder.size.setText(marime + " "+ s + " used of " + data.get(position).getModified() / 1024 + " GB");
            } else holder.size.setText("");
            holder.img.setImageResource(R.drawable.directory_icon);
        } else {
            // Age is the difference from now in milliseconds. A timestamp in the future gives a
            // negative difference, which falls under "less than a minute ago".
            long dataCurenta = System.currentTimeMillis();
            long comparare = dataCurenta - data.get(position).getModified();
            // age in whole days
            long zile = comparare / DateUtils.DAY_IN_MILLIS;
            String desc= "";
            if (zile < 1)
            {
                if (comparare < 60 * 1000)
                    desc = "less than a minute ago";
                else if (comparare < 60*60*1000)
                {
                    desc = "less than an hour ago";
                }
                else if (comparare< 24*60*60*1000)
                {
                    // Whole hours are truncated: 3 h 20 min gives "3 hours ago", and anything from
                    // 1 h up to 2 h gives "1 hour ago".
                    if (comparare/(3600*1000) <= 1)
                        desc =""+comparare/(3600*1000) + " hour ago";
                    else  desc = "" +comparare/(3600*1000) + " hours ago";
                }
            }
            else if (zile == 1)
            {
            desc = "" +zile+ " day ago";}
            else if (zile < 7)
            {
                desc =""+zile + " days ago";
            }
            else if (zile < 30)
            {
                // Weeks, months and years use integer division by 7, 30 and 365. For example, 15
                // days gives "2 weeks ago", 45 days gives "1 month ago" and 400 days gives "1 year
                // ago".
                if (zile/7 == 1)
                    desc = "" +zile/7 + " week ago";
                else desc = "" +zile/7 + " weeks ago";
            }
            else if (zile < 365)
            { if (zile/30 == 1)
                desc = "" + zile/30 + " month ago";
            else desc = "" + zile/30 + " months ago";
            }
            else if (zile/365 == 1 )
                desc = "" + zile/365 + " year ago";
            else desc = "" + zile/365 + " years ago";
            holder.size.setVisibility(View.VISIBLE);
            // Sizes step by 1024: bytes below 1 KB, then KB, MB and GB with two decimals, so 1536
            // bytes shows "1.50 KB".
            if (data.get(position).getData() < 1024) {
                // Both branches produce the same text, so 1 byte still reads "1 B".
                if (data.get(position).getData() > 1)
                    holder.size.setText(data.get(position).getData() + " B"+ ", modified " + desc);
                else holder.size.setText(data.get(position).getData() + " B"+ ", modified " + desc);
            } else {
                double marime = data.get(position).getData() / 1024.0;
                if (marime < 1024) // KB
                {
                    if (marime > 1)
                        holder.size.setText(String.format("%.2f  KB, modified %s",marime , desc));
                     else holder.size.setText(String.format("%.2f  KB, modified %s",marime,  desc));

                }
                else
                {
                    marime = marime/1024;
                    if (marime < 1024) // MB
                    {

                        if (marime > 1)
                            holder.size.setText(String.format("%.2f  MB, modified %s",marime , desc));
                        else holder.size.setText(String.format("%.2f  MB, modified %s",marime , desc));

                    }
                    else
                        {
                            marime = marime/1024;
                            // At 1024 GB and above no branch sets the text, so the size view keeps
                            // whatever text it already had.
                            if (marime<1024) // GB
                            {if (marime>1)
                                holder.size.setText(String.format("%.2f  GB, modified %s",marime , desc));

                            else holder.size.setText(String.format("%.2f  GB, modified %s",marime, desc));
                            }
                        }
                }
            }
            // File rows force black size text; directory rows leave the size color unchanged.
            holder.size.setTextColor(Color.BLACK);
            holder.img.setImageResource(R.drawable.file_icon);
        }
        return convertView;
    }

    private class ViewHolder {
        ImageView img;
        TextView titlu;
        TextView size;
    }

    /**
     * A position that is absent reads as false, so the first toggle selects it.
     */
    public void toggleSelection(int position) {
        selectView(position, !mSelectedItemsIds.get(position));
    }

    /**
     * Swaps in a new array, so a reference taken earlier from getSelectedIds no longer tracks
     * changes.
     */
    public void removeSelection() {
        mSelectedItemsIds = new SparseBooleanArray();
        notifyDataSetChanged();
    }

    /**
     * Only true values are stored and deselection deletes the key, so getSelectedCount equals the
     * number of selected positions.
     */
    public void selectView(int position, boolean value) {
        if (value)
            mSelectedItemsIds.put(position, value);
        else
            mSelectedItemsIds.delete(position);
        notifyDataSetChanged();
    }

    public int getSelectedCount() {
        return mSelectedItemsIds.size();
    }

    /**
     * Returns the live array, not a copy; changes through it affect the adapter's selection.
     */
    public SparseBooleanArray getSelectedIds() {
        return mSelectedItemsIds;
    }
}
