/*
 * Shows a list of camera files from a shared list of per-file maps, drawing a thumbnail and an
 * optional selection box in each row. Each map is read by key: "select" (1 means chosen), an
 * optional "fileError" (1 hides the box), and "folder_id"/"file_id", which name the thumbnail
 * file. getView looks for a thumbnail first in a soft-reference cache keyed by row position and
 * then on disk under the thumbnail path. Only when both miss does it ask the update-image listener
 * to load one, so that listener must be set before the first row is drawn. Selection counts reach
 * the count listener through checkSelectCount.
 */
package com.brarovex.dcasst2.WiFiSD;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brarovex.dcasst2.R;
import com.brarovex.dcasst2.common.CommonData;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;

public class CameraSDAdapter extends BaseAdapter
{
	/**
	 * Placeholder that each row shows until a real thumbnail is found.
	 */
	public  static final int DEFAULT_CAMERA_IMAGE = R.drawable.ic_loading_pic ;
	private Context mContext;
	private LayoutInflater inflater;
	private UpdateImageListener mUpdateImageListener;
	private OnSelectCountListener mOnSelectCountListener;
	private boolean isSelectionEnable = false;
	/**
	 * Keys are row positions as strings, so an entry belongs to a position, not to a file. A
	 * reference the GC has cleared counts as a miss in checkCache.
	 */
	private HashMap<String, SoftReference<Bitmap>> imageCache = null;
	private HashMap<String, String> imagePath = null;
	/**
	 * Rebuilt by getDownloadList and returned as the same object, so a caller holding it sees it
	 * emptied by the next getDownloadList or resetSelectdList call.
	 */
	private ArrayList<HashMap<String,Object>> selectedList = new ArrayList<HashMap<String,Object>>();
	private ArrayList<HashMap<String,Object>> fileList = new ArrayList<HashMap<String,Object>>();
	private String TAG = "CameraSDAdapter";

	public CameraSDAdapter(Context context, ArrayList<HashMap<String,Object>> flist)
	{
		mContext = context;
		inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageCache = new HashMap<String, SoftReference<Bitmap>>();
		imagePath = new HashMap<String, String>();
		// The list is kept by reference, so "select" changes made here are seen by the caller, and
		// the caller's changes are seen here.
		this.fileList = flist;
		Log.v("jason", "in adaptre, fileList = " + fileList);

	}

	/**
	 * The key must be the position string, because checkCache looks up String.valueOf(position).
	 * An existing entry under the same key is replaced.
	 */
	public void addBitmap(String key, Bitmap value)
	{
		imageCache.put(key, new SoftReference<Bitmap>(value));
        Log.d(TAG,"addBitmap = " + key);
        Log.d(TAG,"imageCache.size() = " + imageCache.size());
	}

	public void setSelectionEnable(boolean enable)
	{
		if(enable)
		{
			isSelectionEnable = true;
		}
		else
		{
			isSelectionEnable = false;
		}
		// Redraws so every visible row shows or hides its selection box under the new flag.
		notifyDataSetChanged();
	}

	/**
	 * Every map must hold "select" with a value whose toString parses as an int, or this throws.
	 * Returns the shared selectedList, filled in list order.
	 */
	public ArrayList<HashMap<String,Object>> getDownloadList()
	{
		selectedList.clear();
		for(int i = 0 ; i < fileList.size() ; i++)
		{
			if(Integer.parseInt(fileList.get(i).get("select").toString()) == 1)
			{
				HashMap<String, Object> hMap = fileList.get(i);
				selectedList.add(hMap);
			}
		}
		return selectedList;
	}
	
	/**
	 * Empties only selectedList. The "select" flags in fileList stay, so the next getDownloadList
	 * brings the same entries back.
	 */
	public void resetSelectdList()
	{
		selectedList.clear();
		notifyDataSetChanged();
	}
	
	public void clearAllSelectedInDataAndNotShowImage()
	{
		for(int i = 0 ; i < fileList.size() ; i++)
		{
			fileList.get(i).put("select" , 0) ; 
		}
		// With a non-empty list and a listener set, this reports a count of 0.
		checkSelectCount();
		isSelectionEnable = false;
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount()
	{
		return fileList.size();
	}

	@Override
	public Object getItem(int position)
	{
		return fileList.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	/**
	 * Reuses a recycled row through its CameraViewTag holder, so only new rows pay for inflation
	 * and view lookups.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		CameraViewTag mCameraViewTag = null;
		if (convertView == null)
		{
			mCameraViewTag = new CameraViewTag();
			convertView = inflater.inflate(R.layout.cell_file_list, null);

			mCameraViewTag.ivImage = (ImageView) convertView.findViewById(R.id.iv_image);
			mCameraViewTag.ivMask = (ImageView) convertView.findViewById(R.id.iv_mask);
			mCameraViewTag.ivFolder = (ImageView) convertView.findViewById(R.id.iv_folder);
			mCameraViewTag.ivSelectionBox = (ImageView) convertView.findViewById(R.id.iv_selectionbox);
			mCameraViewTag.tvFolderName = (TextView) convertView.findViewById(R.id.tv_folder_name);
			convertView.setTag(mCameraViewTag);
		}
		else
			mCameraViewTag = (CameraViewTag) convertView.getTag();

		// The tags record which position this row now shows. A recycled row gets its tags
		// rewritten here.
		mCameraViewTag.ivImage.setTag("img_" + position);
		mCameraViewTag.ivSelectionBox.setTag("box_" + position);

		mCameraViewTag.ivFolder.setVisibility(View.GONE);
		mCameraViewTag.tvFolderName.setVisibility(View.GONE);
		int fileError = 0 ;
		int select = 0 ;
		// set check box
		if(isSelectionEnable)
		{
			// A missing "fileError" key counts as selectable. A value of 1 hides the box, but
			// "select" is still parsed below, so it must be present even for error files.
			Object o = fileList.get(position).get("fileError") ;
			if(o != null)
			{
				fileError = Integer.parseInt(fileList.get(position).get("fileError").toString()) ;
				if(fileError == 1)
				{
					Log.i("jason" , "this is file error !! can't select !!");
					mCameraViewTag.ivSelectionBox.setVisibility(View.GONE);
				}
				else
				{
					mCameraViewTag.ivSelectionBox.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				mCameraViewTag.ivSelectionBox.setVisibility(View.VISIBLE);
			}
			select = Integer.parseInt(fileList.get(position).get("select").toString()) ;
			if(select == 1)
			{
				mCameraViewTag.ivSelectionBox.setImageResource(R.drawable.btn_selectionbox_selected);
			}
			else
			{
				mCameraViewTag.ivSelectionBox.setImageResource(R.drawable.btn_selectionbox_normal);
			}
		}
		else
		{
			mCameraViewTag.ivSelectionBox.setVisibility(View.GONE);
		}
		// update image
		
		mCameraViewTag.ivImage.setImageResource(DEFAULT_CAMERA_IMAGE);
		// The placeholder set just above clears any bitmap left by a recycled row.
		// Short-circuiting means the disk is read only on a cache miss, and the listener is called
		// only when both miss; a null listener then throws.
		if(!checkCache(position, mCameraViewTag.ivImage) && !checkFile(position, mCameraViewTag.ivImage)){
            mUpdateImageListener.onUpdate(position, mCameraViewTag.ivImage);
        }

		return convertView;
	}

	public void setUpdateImageListener(UpdateImageListener updateImageListener)
	{
		mUpdateImageListener = updateImageListener;
	}

	public interface UpdateImageListener
	{
		void onUpdate(int position, ImageView view);
	}

	public void setOnSelectCountListener(OnSelectCountListener onSelectCountListener)
	{
		mOnSelectCountListener = onSelectCountListener;
	}

	public interface OnSelectCountListener
	{
		void onCountChanged(int count);
	}

	/**
	 * Counts entries whose "select" is 1 and reports the total. Nothing is reported when the
	 * listener is null or the list is empty. Any exception, such as a missing "select" key, is
	 * caught and printed, and the callback is skipped.
	 */
	public void checkSelectCount()
	{
		try
		{
			int count = 0;
			if (mOnSelectCountListener != null && fileList != null && fileList.size() > 0)
			{
				for (int i = 0; i < fileList.size(); i++)
				{
					if (Integer.parseInt(fileList.get(i).get("select").toString()) == 1)
					{
						count++;
					}
				}
				mOnSelectCountListener.onCountChanged(count);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private class CameraViewTag
	{
		ImageView ivImage;
		ImageView ivFolder;
		ImageView ivMask;
		ImageView ivSelectionBox;
		TextView tvFolderName;
	}
	
	/**
	 * A hit needs both a key and a reference that has not been cleared. Cleared entries stay in
	 * the map and keep returning false.
	 */
	private boolean checkCache(int position, ImageView view){
		boolean got = false;
        if(imageCache.containsKey(String.valueOf(position)))
        {
        	Bitmap mBitmap = imageCache.get(String.valueOf(position)).get();
	        if(mBitmap != null){
	        	got = true;
			 	view.setImageBitmap(mBitmap);
	        }
        }
        return got;
	}
	
	/**
	 * "folder_id" and "file_id" are cast to Integer, so a missing or non-Integer value throws. If
	 * decoding fails and returns null, the placeholder stays and this returns false. On success
	 * the bitmap is cached under the position.
	 */
	private boolean checkFile(int position, ImageView view){
		boolean got = false;
		int folderId = (Integer)this.fileList.get(position).get("folder_id");
        int fileId = (Integer)this.fileList.get(position).get("file_id");
        String fileName = CommonData.getThumbnailName(folderId, fileId);
        File file = new File(CommonData.IMAGE_THUMBNAIL_PATH + fileName);
        if(file.exists()){
        	Bitmap mBitmap = BitmapFactory.decodeFile(CommonData.IMAGE_THUMBNAIL_PATH + fileName);
        	if(mBitmap != null){
        		got = true;
        		addBitmap(String.valueOf(position), mBitmap);
        		view.setImageBitmap(mBitmap);
        	}
        }
        return got;
	}
}
