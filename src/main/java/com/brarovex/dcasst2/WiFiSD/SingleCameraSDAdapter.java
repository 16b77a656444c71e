/*
 * Backs a gallery of full-screen photo cells, each showing a zoomable PhotoView over a thumbnail
 * ImageView. getView fills each cell by trying three sources in order: the full-size memory cache,
 * then the thumbnail memory cache, then a thumbnail file under CommonData.IMAGE_THUMBNAIL_PATH.
 * When all three miss, it calls the UpdateImageListener so outside code can fetch the image and
 * hand it back through addBitmap or addOriBitmap. Both caches are keyed by the position as a
 * decimal string, so an entry belongs to whatever item sits at that position in fileList.
 */
package com.brarovex.dcasst2.WiFiSD;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.brarovex.dcasst2.R;
import com.brarovex.dcasst2.common.CommonData;
import com.brarovex.dcasst2.common.PhotoView;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;

public class SingleCameraSDAdapter extends BaseAdapter {
	private final static String TAG = "SingleCameraSDAdapter";

	public interface UpdateImageListener{
		void onUpdate(int position);
	}

	private boolean debug = true;
	private Context context;
	private LayoutInflater inflater;
	private ArrayList<HashMap<String, Object>> fileList;

	/**
	 * Bitmaps are held through SoftReference so the garbage collector may reclaim them under
	 * memory pressure; a cleared entry is removed the next time its position is looked up.
	 */
	private HashMap<String, SoftReference<Bitmap>> imageCache = null;
	/**
	 * Full-size images, checked before thumbnails; a hit here hides the thumbnail view.
	 */
	private HashMap<String, SoftReference<Bitmap>> imageOriCache = null;

	private UpdateImageListener mUpdateImageListener;

	private int screenW,screenH;
	private int statusbarHeiht;

	private int currentPageMode;
	/**
	 * These modes pick how getThumbName builds a thumbnail file name; mode 2 is treated the same
	 * as page_camera.
	 */
	final int page_camera = 0;
	final int page_wifisd = 1;

	public static final int DEFAULT_CAMERA_IMAGE = R.drawable.ic_loading_pic;

	public SingleCameraSDAdapter(Context mContext,ArrayList<HashMap<String, Object>> mFileList,int mCurrentPageMode,int mScreenW,int mScreenH,int mStatusbarHeiht){
		this.context = mContext;
		this.fileList = mFileList;
		this.currentPageMode = mCurrentPageMode;
		this.inflater = LayoutInflater.from(context);
		this.imageCache = new HashMap<String, SoftReference<Bitmap>>();
		this.imageOriCache = new HashMap<String, SoftReference<Bitmap>>();
		this.screenW = mScreenW;
		this.screenH = mScreenH;
		this.statusbarHeiht = mStatusbarHeiht;
	}

	public void setScreenW(int mScreenW){
		screenW = mScreenW;
	}

	public void setScreenH(int mScreenH){
		screenH = mScreenH;
	}

	public void setStatusbarHeight(int mStatusbarHeight){
		statusbarHeiht = mStatusbarHeight;
	}

	/**
	 * The int key becomes its decimal string, e.g. 5 becomes "5", matching the
	 * String.valueOf(position) lookups in getFromCache.
	 */
	public void addBitmap(int key,Bitmap bitmap){
		imageCache.put(""+key, new SoftReference<Bitmap>(bitmap));
	}

	public void addOriBitmap(int key,Bitmap bitmap){
		imageOriCache.put(""+key, new SoftReference<Bitmap>(bitmap));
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

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if(convertView == null){
			convertView = inflater.inflate(R.layout.cell_single_camera_gallery_item, null);
		}

		convertView.setTag(position);

		PhotoView ivShow = (PhotoView)convertView.findViewById(R.id.iv_show);
		ivShow.setmActivity((Activity) context);
		ivShow.setScreen_W(screenW);
		// The PhotoView is given the usable height below the status bar, e.g. 1920 minus 72 gives
		// 1848.
		ivShow.setScreen_H(screenH - statusbarHeiht);
		// Per-position tags tell the two views apart, e.g. position 3 gets "ori_3" here and
		// "img_3" on the thumbnail.
		ivShow.setTag("ori_" + position);

		ImageView iv_thumb = (ImageView)convertView.findViewById(R.id.iv_thumb);
		iv_thumb.setScaleType(ImageView.ScaleType.FIT_CENTER);
		// A recycled cell may have had its thumbnail hidden by checkOriCache, so it is made
		// visible again before the lookups run.
		iv_thumb.setVisibility(View.VISIBLE);
		iv_thumb.setTag("img_" + position);

		//Try read the bitmap from memory cache or file.
		//If none is found, ask the listener to update the image.

		//Check original image cache
		if(!checkOriCache(position, ivShow, iv_thumb)){
			//Check thumbnail cache
			if(!getFromCache(position, iv_thumb)){
				//Using thumbnail name to get file from storage.
				if(!getFromFile(position, iv_thumb)){
					// No null check here: setUpdateImageListener has to be called before any cell
					// misses all three sources.
					mUpdateImageListener.onUpdate(position);
				}
			}
		}

		return convertView;
	} 

	public void setUpdateImageListener(UpdateImageListener listener){
		mUpdateImageListener = listener;
	}
	/**
	 * Returns true only if a live full-size bitmap exists for the position; any exception is
	 * printed and counted as a miss.
	 */
	private boolean checkOriCache(int position, PhotoView iv_show, ImageView iv_thumb) {

		boolean result = false;

		try {

			if (imageOriCache.containsKey(String.valueOf(position))) {
				Bitmap bitmap = imageOriCache.get(String.valueOf(position)).get();
				if (bitmap != null) {
					iv_show.setImageBitmap(bitmap);
					iv_thumb.setVisibility(View.INVISIBLE); // Hide thumbnail
					result = true;
				}
				else {
					imageOriCache.remove(String.valueOf(position));
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}

	/*
	 * Thumbnail for camera pages: name built from folderId and fileId
	 * Thumbnail for wifisd: fileName
	 */
	private String getThumbName(int position) {
		int folderId = 0;
		int fileId = 0; 
		String name = "";

		// Any mode other than 0, 1 or 2 returns the empty name, so getFromFile then tests the
		// thumbnail directory path itself.
		switch (currentPageMode) {
		case page_camera:
		case 2:
			// The casts expect Integer values; a missing key throws while unboxing null, which
			// getFromFile's catch turns into a miss.
			folderId = (Integer) fileList.get(position).get("folder_id");
			fileId = (Integer) fileList.get(position).get("file_id");
			name = CommonData.getThumbnailName(folderId, fileId);
			break;
		case page_wifisd:
			name = fileList.get(position).get("file_name").toString();
			break;
		default:
			//do nothing.
			break;
		}

		return name;
	}

	/**
	 * Same lookup as checkOriCache but for thumbnails, and it leaves the thumbnail view visible.
	 */
	private boolean getFromCache(int position, ImageView iv_show) {

		boolean result = false;

		try {
			if(imageCache.containsKey(String.valueOf(position))) {
				Bitmap bitmap = imageCache.get(String.valueOf(position)).get();
				if (bitmap != null) {
					iv_show.setImageBitmap(bitmap);
					result = true;
				}
				else {
					imageCache.remove(String.valueOf(position));
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;

	}

	//Load the thumbnail from the thumbnail directory.
	//While thumbnail found,add bitmap to map.
	private boolean getFromFile(int position,ImageView iv_show){
		boolean result = false;

		try {

			String fileName = getThumbName(position);

			File file = new File(CommonData.IMAGE_THUMBNAIL_PATH+fileName);

			if (file.exists()){
				// decodeFile gives null for data it cannot decode, which falls through to a miss
				// and the listener.
				Bitmap bitmap = BitmapFactory.decodeFile(CommonData.IMAGE_THUMBNAIL_PATH+fileName);
				if (bitmap != null){
					iv_show.setImageBitmap(bitmap);
					// Caching the decoded file lets later getView calls for this position hit
					// memory instead of disk.
					addBitmap(position, bitmap);
					result = true;
				}
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}
}
