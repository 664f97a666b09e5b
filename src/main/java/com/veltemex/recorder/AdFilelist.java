/*
 * Shows the files of one folder as list rows, each with the file name and its last-modified date
 * and time in the device's own date and time formats. The constructor takes a single listing of
 * the folder, creating it first if the path is not a directory. The rows and the index lookups all
 * read that one array, so a caller must build a new adapter to see later changes.
 */
package com.veltemex.recorder;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.io.File;

public class AdFilelist extends BaseAdapter {

	private Context context;
	/**
	 * Fixed at construction and may be null when listFiles fails, which is why getCount and
	 * getView check it.
	 */
	private File[] filelist;

	public AdFilelist(Context context, String folderPath) {
		
		this.context = context; 
		
		File f = new File(folderPath);
		
		if (f.isDirectory()) {
			filelist = f.listFiles();
		} else {
			// If mkdir fails the folder still does not exist, listFiles returns null and the list
			// shows no rows.
			f.mkdir();
			filelist = f.listFiles();
		}
		

	}
	
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public int getCount() {
		return filelist != null ? filelist.length : 0;
	}

	@Override
	public Object getItem(int position) {
		// Hands back the boxed position rather than the File; callers use getName and getABSPath
		// with the same index for file details.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public String getName(int idx) {
		return filelist[idx].getName();
	}
	
	public String getABSPath(int idx) {
		return filelist[idx].getAbsolutePath();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder;
		
		if (filelist != null) {
			// Each inflated row keeps its ViewHolder as its tag, so a recycled row skips the two
			// findViewById lookups.
			if (convertView == null) {
				
				holder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(R.layout.adapter_row_view, null);
				holder.filename = convertView.findViewById(R.id.tv_name);
				holder.time = convertView.findViewById(R.id.tv_time);
				
				convertView.setTag(holder);
				
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.filename.setText(filelist[position].getName());
			
			// Date, one space, then time, each formatted from the same lastModified millisecond
			// value.
			String mTime = new StringBuilder().append(DateFormat.getDateFormat(context).
					format(filelist[position].lastModified())).append(" ").
					append(DateFormat.getTimeFormat(context).format(filelist[position].lastModified())).toString();

			holder.time.setText(mTime);
			
			return convertView;
			
		} else
			return null;
	}

	public class ViewHolder {
		public TextView filename;
		public TextView time;
	}
}
