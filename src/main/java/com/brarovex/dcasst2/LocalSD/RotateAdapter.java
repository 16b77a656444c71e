/*
 * Supplies gallery cells for a list of maps keyed "img_url", showing a cached bitmap when present
 * and otherwise asking UpdateImageListener to load it. The cache holds soft references keyed by
 * URL, so the garbage collector can clear an entry, and getView then requests the load again. The
 * screen size and status bar height it is given are passed to each cell's PhotoView.
 */
package com.brarovex.dcasst2.LocalSD;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.brarovex.dcasst2.R;
import com.brarovex.dcasst2.common.PhotoView;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;

public class RotateAdapter extends BaseAdapter{
	private static final String TAG = "RotateAdapter" ;
	private LayoutInflater inflater ;private Context context ;
	
	public static final int DEFAULT_CAMERA_IMAGE = R.drawable.ic_loading_pic;
	
	private boolean debug =true ;
	
	/**
	 * Soft references let cached previews be freed under memory pressure.
	 */
	private HashMap<String, SoftReference<Bitmap>> imageCache=null ;
	private ArrayList<HashMap<String, Object>> fileList ;
	
	private int screenW,screenH;
	private int statusbarHeiht ;
	
	public RotateAdapter(Context context, ArrayList<HashMap<String, Object>> fileList, int screenW, int screenH, int statusbarHeiht){
		this.context =context ;
		this.fileList =fileList ;
		inflater =LayoutInflater.from(context) ;
		imageCache =new HashMap<String, SoftReference<Bitmap>>();
		this.screenW =screenW ;
		this.screenH =screenH ;
		this.statusbarHeiht =statusbarHeiht ;
	}
	
	public void setScreenW(int screenW){
		this.screenW =screenW;
	}

	public void setScreenH(int screenH){
		this.screenH =screenH;
	}
	
	public void setStatusbarHeight(int statusbarHeight){
		this.statusbarHeiht =statusbarHeight ;
	}
	
	public void addBitmap(String imgurl, Bitmap image){
		// ""+imgurl gives the key "null" for a null URL instead of a null key.
		imageCache.put(""+imgurl, new SoftReference<Bitmap>(image)) ;	
		if (debug) Log.e(TAG, "addBitmap: imgurl = " + imgurl+ " ,image = "+image);
	}
	
	public int getCount() {
		return fileList.size();
	}

	public Object getItem(int position) {
		return fileList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(
					R.layout.cell_single_camera_gallery_item, null);
		}
		// The tag is the position, which the activity uses with findViewWithTag to find this cell.
		convertView.setTag(position) ;
		
		Bitmap mBitmap =null ;
		PhotoView ivShow = (PhotoView) convertView.findViewById(R.id.iv_show) ;
		ivShow.setmActivity((Activity) context);
		ivShow.setScreen_W(this.screenW);
		// Height available to the photo is the screen height minus the status bar.
		ivShow.setScreen_H(this.screenH-this.statusbarHeiht);		
		String imgurl =fileList.get(position).get("img_url").toString() ;
		if (debug) Log.e(TAG, "position = " + position + " ,imgurl = " + imgurl);      
		
		if (imageCache.containsKey(imgurl)){
			mBitmap =imageCache.get(imgurl).get();
			if (debug && mBitmap !=null) 
				Log.e(TAG, "imageCache contains!, poi= "+position+" ,mBitmap = " + mBitmap);
		}

			if (mBitmap ==null){
				Log.i(TAG, "onUpdate !, poi= "+position);
				// The listener is called without a null check, so setUpdateImageListener must run
				// before the gallery first draws.
				mUpdateImageListener.onUpdate(position) ;				
			}else{
				ivShow.setImageBitmap(mBitmap);
			}
		return convertView;
	}

	
	
	//--listener onUpdate
	private UpdateImageListener  mUpdateImageListener;
	public void setUpdateImageListener(
			UpdateImageListener listener) {
		mUpdateImageListener = listener;
	}
	public interface UpdateImageListener {
		public void onUpdate(int position);
	}

}
