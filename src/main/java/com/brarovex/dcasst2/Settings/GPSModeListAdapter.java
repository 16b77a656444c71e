/*
 * A list adapter for GPS mode titles that marks a single row with a selected radio icon. The
 * selected index starts at 0 and is changed through setSelection.
 */
package com.brarovex.dcasst2.Settings;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brarovex.dcasst2.R;

import java.util.ArrayList;

public class GPSModeListAdapter extends BaseAdapter {

	ArrayList<String> data = new ArrayList<String>();
	Context mContext;
	LayoutInflater inflater;
	/**
	 * Defaults to 0, so the first row shows as selected until setSelection is called. A value
	 * outside the list marks no row.
	 */
	int selection;
	
	String TAG = "GPSModeListAdapter";
	
	public GPSModeListAdapter(Context context, ArrayList<String> data) {
		mContext = context;
		this.data = data;
		inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
	 * notifyDataSetChanged redraws the visible rows, so the radio icons move to the new selection
	 * at once.
	 */
	public void setSelection(int select) {
		selection = select;		
		Log.d(TAG, "setSelection = " + select );
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {		
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			convertView = inflater.inflate(
					R.layout.cell_gps_mode_list, null);
		}
		TextView tvTitle = (TextView) convertView.findViewById(R.id.tv_title);
		ImageView ivCheck = (ImageView) convertView.findViewById(R.id.iv_check);
		
		convertView.setTag(position);
		tvTitle.setText(data.get(position));
		// Both branches set an icon, because recycled rows would otherwise keep the previous row's
		// checked state.
		if (selection == position) {
			ivCheck.setImageResource(R.drawable.btn_radio_selected);
		} else {
			ivCheck.setImageResource(R.drawable.btn_radio_normal);
		}
		
		return convertView;
	}
}
