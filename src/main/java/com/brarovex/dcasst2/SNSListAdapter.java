/*
 * Builds the app list SNSList shows. At construction it loads a whitelist of package names from
 * resources, checks every installed package against it, and stores each match's label, package
 * name and icon in app_info. It then reports the match count through DoScanShareAppInfo. getView
 * draws one row per entry, and getApp_info lets the dialog map a tapped position back to its
 * package name.
 */
package com.brarovex.dcasst2;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SNSListAdapter extends BaseAdapter {
	private static final String TAG = "SNSListAdapter";
	private Resources r = null;
	private Context context;

	private LayoutInflater factory = null;
	private ArrayList<HashMap<String, Object>> app_info = new ArrayList<HashMap<String, Object>>();
	private List<PackageInfo> arraylist;
	private int SingleOrMulti = 0;
	private int photoCount = 0;
	DoScanShareAppInfo mDoScanShareAppInfo;


	private ViewHolder holder;

	/**
	 * Holds the icon and label views of one inflated row.
	 */
	class ViewHolder {
		ImageView app_icon;
		TextView app_name;
	}

	/**
	 * Puts Bitmap data into ImageViews and returns false for any other pair so default binding
	 * applies.
	 */
	SimpleAdapter.ViewBinder viewBinder = new SimpleAdapter.ViewBinder() {
		public boolean setViewValue(View view, Object data, String textRepresentation) {
			if((view instanceof ImageView) && (data instanceof Bitmap)) {
				ImageView i = (ImageView)view;
				i.setImageBitmap((Bitmap) data);
				return true;
			}
			return false;
		}};

	public SNSListAdapter(Context context, int SingleOrMulti, int photoCount, DoScanShareAppInfo aDoScanShareAppInfo) {
		// The cast throws unless the context is an Activity.
		this.context = (Activity) context;
		this.photoCount = photoCount;
		factory = LayoutInflater.from(context);
		r = this.context.getResources();
		this.SingleOrMulti = SingleOrMulti;
		mDoScanShareAppInfo = aDoScanShareAppInfo;
		// The scan runs here, so the callback fires while the adapter is still being built.
		getNameAndIcon();
	}

	public void getNameAndIcon() {
		String listContent[] = null;

		// SINGLE uses sns_list; MULTI with photoCount 1 also uses sns_list; MULTI with 3 uses
		// sns_list_multi. SingleOrMulti must be SINGLE or MULTI, or listContent stays null.
		if (SingleOrMulti == SNSList.SINGLE) {
			listContent = r.getStringArray(R.array.sns_list);
		}else if (SingleOrMulti == SNSList.MULTI){
			if (photoCount ==1){
				listContent = r.getStringArray(R.array.sns_list);
			}else{
				listContent = r.getStringArray(R.array.sns_list_multi);
			}
		}

		/**
		 * get all package name
		 */
		arraylist = context.getPackageManager().getInstalledPackages(0);

		String appPackageName;
		String appName;
		Drawable iApp;
		for (PackageInfo p: arraylist){
			appPackageName = p.packageName;
			Log.d(TAG, "packageName====> " + appPackageName);

			// Entries follow the installed-package order, not whitelist order; a package listed
			// twice in the whitelist is added twice.
			for (int i = 0; i < listContent.length; i++){
				if (appPackageName.equals(listContent[i])){
					appName = p.applicationInfo.loadLabel(context.getPackageManager()).toString();
					Log.d(TAG, "appLabelName====> " + appName);
					iApp = p.applicationInfo.loadIcon(context.getPackageManager());

					HashMap<String, Object> hashmap = new HashMap<String, Object>();
					hashmap.put("appName", appName);
					hashmap.put("appPackageName", appPackageName);
					hashmap.put("appIcon", iApp);
					app_info.add(hashmap);
				}
			}
		}

		// Reported even when zero, so the caller decides what an empty result means.
		mDoScanShareAppInfo.getScanResult(app_info.size());
	}

	public ArrayList<HashMap<String, Object>> getApp_info() {
		return app_info;
	}

	public int getCount() {
		return app_info.size();
	}

	public Object getItem(int position) {
		return this.app_info.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {


		// A fresh row is inflated on every call, so convertView is ignored and holder only refers
		// to the latest row.
		View view = factory.inflate(R.layout.sns_list_item, null);
		holder = new ViewHolder();
		holder.app_icon = (ImageView)view.findViewById(R.id.app_icon);
		holder.app_name = (TextView)view.findViewById(R.id.app_name);

		holder.app_icon.setImageDrawable((Drawable)app_info.get(position).get("appIcon"));
		holder.app_name.setText(app_info.get(position).get("appName").toString());

		return view;
	}

	/**
	 * Lets the owner learn how many apps matched once the scan in the constructor ends.
	 */
	public interface DoScanShareAppInfo{
		public void getScanResult(int app_count);
	}
}
