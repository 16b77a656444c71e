/*
 * Drives a download-progress list over a shared list of per-file maps. Each map holds "status"
 * (one of the DL_STAT_* codes), an optional "progress" percent, an optional "file_size" in bytes,
 * and either "file_id"/"folder_id" or "file_name". The page mode string chooses the keying: the
 * two camera modes key thumbnails by file id and build paths from "ori_file_name", and any other
 * mode uses "file_name" for both. setProgress and setProgressStatus change only the map, so a
 * caller must refresh the list to see the change. Button clicks pass the row position and a
 * BTN_TYPE_* code to the DLButtonClickListener, and thumbnail loads go to the
 * UpdateThumbnailListener, so both must be set before rows are drawn or clicked.
 */
package com.brarovex.dcasst2.WiFiSD;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brarovex.dcasst2.R;
import com.brarovex.dcasst2.common.CommonData;

import java.io.File;
import java.lang.ref.SoftReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class DownloadListAdapter extends BaseAdapter
{
	/**
	 * Values stored under "status". getView chooses the row layout from them, and any other value
	 * leaves the row's views as the recycled row had them.
	 */
	public static final int DL_STAT_WAIT = 0 ; 		// wait for download
	public static final int DL_STAT_DOWNLOADING = 1 ;	// downloading
	public static final int DL_STAT_COMPLETED = 2 ;	// download completed
	public static final int DL_STAT_FAIL = 3 ;		// download fail
	public static final int DL_STAT_CANCEL = 4 ;		// cancel download
	/**
	 * Passed to DLButtonClickListener.onClick together with the row position.
	 */
	public static final int BTN_TYPE_CANCEL = 11 ;
	public static final int BTN_TYPE_RETRY = 12 ;
	public static final int BTN_TYPE_VIEW_PHOTO = 13 ;

	private final int DEFAULT_IMAGE = R.drawable.ic_loading_pic;

	/**
	 * Grouping with up to two optional decimals: for example, 2.0 prints as "2" and 1234.567
	 * prints as "1,234.57".
	 */
	private DecimalFormat mDecimalFormat = new DecimalFormat("###,###,###.##");
	private LayoutInflater inflater; 
	private DLButtonClickListener mDLButtonClickListener;
	private UpdateThumbnailListener mUpdateThumbnailListener; 
	private ArrayList<HashMap<String, Object>> dataList = new ArrayList<HashMap<String, Object>>();
	/**
	 * Keyed by file id or file name depending on the page mode, so an entry follows its file even
	 * when rows shift after deleteItem.
	 */
	private HashMap<String, SoftReference<Bitmap>> imageCache = null;
	private String TAG = "DownloadListAdapter";
	/**
	 * When true, a completed row keeps the full progress bar and the success text instead of
	 * showing the view-photo button.
	 */
	private boolean isFromSNS;
	/**
	 * Subfolder that getDownloadSuccessList appends to the download path. It stays empty until
	 * setLocalSavePath is called.
	 */
	private String localSavePath = "" ;
	private String currentPageMode = "";
	Bitmap mPlaceHolderBitmap;
	public DownloadListAdapter(Context context, ArrayList<HashMap<String, Object>> flist, String currentPageMode, boolean isFromSNS)
	{

		// Kept by reference, so status and progress written here are seen by the caller.
		dataList = flist;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageCache = new HashMap<String, SoftReference<Bitmap>>();
		this.currentPageMode = currentPageMode;
		this.isFromSNS = isFromSNS;
		mPlaceHolderBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_loading_pic);
	}
	
	/**
	 * The camera modes skip an out-of-range index, but the other mode does not check, so an
	 * out-of-range index throws there. A null bitmap is stored too, and getView later treats it as
	 * cleared and removes it.
	 */
	public void addBitmap(int index, Bitmap value)
	{
    	if(currentPageMode.equals("PAGE_MODE_CAMERA_G2F") || currentPageMode.equals("PAGE_MODE_CAMERA"))
    	{
    		if (dataList.size()>index){
    			imageCache.put(dataList.get(index).get("file_id").toString(), new SoftReference<Bitmap>(value));
    		}
    	}
    	else
    		imageCache.put(dataList.get(index).get("file_name").toString(), new SoftReference<Bitmap>(value));	
	}
	
	/**
	 * The cache entry is removed first, because its key is read from the map that is about to go.
	 * Later rows shift down by one, so indexes taken earlier from getDownloadIndexList or from
	 * button tags become stale.
	 */
	public void deleteItem(int index)
	{
    	if(currentPageMode.equals("PAGE_MODE_CAMERA_G2F") || currentPageMode.equals("PAGE_MODE_CAMERA"))
    		imageCache.remove(dataList.get(index).get("file_id").toString());
    	else
    		imageCache.remove(dataList.get(index).get("file_name").toString());
    	
    	dataList.remove(index);
    	Log.e(TAG, "dataList delete = " + index);
	}
	
	/**
	 * Positions of rows still waiting, in list order. For example, statuses [2,0,1,0] give [1,3].
	 */
	public ArrayList<Integer> getDownloadIndexList()
	{
		ArrayList<Integer> indexList = new ArrayList<Integer>() ;
		for(int i = 0 ; i < dataList.size() ; i++)
		{
			int status = Integer.parseInt(dataList.get(i).get("status").toString());
			if(status == DL_STAT_WAIT)
			{
				indexList.add(i) ;
			}
		}
		return indexList ;
	}
	
	public void setLocalSavePath(String path)
	{
		localSavePath = path ;
	}
	
	/**
	 * Builds file Uris for completed rows as IMAGE_DOWNLOAD_PATH + localSavePath + "/" + name. For
	 * example, a save path "A" and a name "x.jpg" give IMAGE_DOWNLOAD_PATH + "A/x.jpg". Both
	 * camera modes take the name from "ori_file_name".
	 */
	public ArrayList<Uri> getDownloadSuccessList()
	{
		String imgURL = "";
		ArrayList<Uri> patharray = new ArrayList<Uri>();
		if(currentPageMode.equals("PAGE_MODE_CAMERA_G2F"))
		{
			for(int i = 0 ; i < dataList.size() ; i++)
			{
				int status = Integer.parseInt(dataList.get(i).get("status").toString());
				if(status == DL_STAT_COMPLETED)
				{
					imgURL = CommonData.IMAGE_DOWNLOAD_PATH + localSavePath + "/" + dataList.get(i).get("ori_file_name").toString() ;
					Uri uri = Uri.fromFile(new File(imgURL));
	    			patharray.add(uri);
				}
			}
		}
		else if(currentPageMode.equals("PAGE_MODE_CAMERA"))
		{
			for(int i = 0 ; i < dataList.size() ; i++)
			{
				int status = Integer.parseInt(dataList.get(i).get("status").toString());
				if(status == DL_STAT_COMPLETED)
				{
					imgURL = CommonData.IMAGE_DOWNLOAD_PATH + localSavePath + "/" + dataList.get(i).get("ori_file_name").toString() ;
					Uri uri = Uri.fromFile(new File(imgURL));
	    			patharray.add(uri);
				}
			}
		}
		else
		{
			for (int i= 0; i<dataList.size(); i++)
			{
				int status = Integer.parseInt(dataList.get(i).get("status").toString());
				if(status == DL_STAT_COMPLETED)
				{
					imgURL = CommonData.IMAGE_DOWNLOAD_PATH + localSavePath + "/" + dataList.get(i).get("file_name").toString() ;
					Uri uri = Uri.fromFile(new File(imgURL));
	    			patharray.add(uri);
				}
			}
		}
		return patharray ;
	}
	/**
	 * Updates the map in place. set() stores the same object again, and no redraw happens here.
	 */
	public void setProgress(int index, int progress)
	{
		HashMap<String, Object> hash = dataList.get(index);
		hash.put("progress", progress);
		dataList.set(index, hash);
	}
	
	public int getProgressStatus(int index)
	{
		// Throws if "status" is missing or does not parse as an int.
		return Integer.parseInt(dataList.get(index).get("status").toString());
	}
	
	public void setProgressStatus(int index, int status)
	{
		HashMap<String, Object> hash = dataList.get(index);
		hash.put("status", status);
		dataList.set(index, hash);
	}
	
	@Override
	public int getCount()
	{
		return dataList.size();
	}

	@Override
	public Object getItem(int position)
	{
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	/**
	 * Looks up the child views on every call. It tags the row and its buttons with the position so
	 * the click listeners can recover the index.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{		
		if(convertView == null)
		{		
			convertView = inflater.inflate(R.layout.cell_download_list, null);
		}
		
		convertView.setTag(position);
		Button btnCancel = (Button)convertView.findViewById(R.id.btn_cancel);
		Button btnRetry = (Button)convertView.findViewById(R.id.btn_retry);
		Button btnViewPhoto = (Button)convertView.findViewById(R.id.btn_view_photo);
		btnCancel.setTag(position);
		btnRetry.setTag(position);
		btnViewPhoto.setTag(position);
		btnCancel.setOnClickListener(mCancelClickListener);
		btnRetry.setOnClickListener(mRetryClickListener);
		btnViewPhoto.setOnClickListener(mViewPhotoClickListener);
		ImageView ivImage = (ImageView)convertView.findViewById(R.id.iv_download_image);
		ProgressBar pbProgress = (ProgressBar)convertView.findViewById(R.id.pb_download);
		pbProgress.setTag("progress" + position);
		TextView tvDownloading = (TextView)convertView.findViewById(R.id.tv_loading);
		TextView tvLoadingStatus = (TextView)convertView.findViewById(R.id.tv_loading_status);
		
		// image loading
		ivImage.setImageResource(DEFAULT_IMAGE);
		// The placeholder set just above clears any bitmap left by a recycled row before the
		// thumbnail lookup.
		ivImage.setTag("pic_" + position);

		if(currentPageMode.equals("PAGE_MODE_CAMERA_G2F") || currentPageMode.equals("PAGE_MODE_CAMERA"))
		{
			String key = dataList.get(position).get("file_id").toString() ;

			if(imageCache.containsKey(key))
			{
				Bitmap mBitmap = imageCache.get(key).get();
				// If the reference was cleared, the entry is dropped and the placeholder stays for
				// this draw without calling the listener. The next draw misses the cache and
				// reloads.
				if(mBitmap != null)
					ivImage.setImageBitmap(mBitmap);
				else
					imageCache.remove(key);
				Log.d(TAG,"Image " + position + " update from imageCache!!");
			}
			else
			{
				Log.d(TAG,"Image " + position + " update!!");
		    	int folderId = (Integer)this.dataList.get(position).get("folder_id");
		        int fileId = (Integer)this.dataList.get(position).get("file_id");
		        String fileName = CommonData.getThumbnailName(folderId, fileId);
		        File file = new File(CommonData.IMAGE_THUMBNAIL_PATH + fileName);
		        // A thumbnail found on disk is decoded and cached, but the listener below is still
		        // called whether or not the file exists.
		        if(file.exists()){
		        	Bitmap mBitmap = BitmapFactory.decodeFile(CommonData.IMAGE_THUMBNAIL_PATH + fileName);
		        	addBitmap(position, mBitmap);
		        	ivImage.setImageBitmap(mBitmap);
		        }
                mUpdateThumbnailListener.onUpdate(position, ivImage);
			}
		}
		else
		{
			String key = dataList.get(position).get("file_name").toString() ;
		
			if(imageCache.containsKey(key))
			{
				Bitmap mBitmap = imageCache.get(key).get();
		
				// In this mode a cleared reference is removed and a reload is requested at once.
				if(mBitmap != null)
					ivImage.setImageBitmap(mBitmap);
				else
				{
					imageCache.remove(key);
					mUpdateThumbnailListener.onUpdate(position, ivImage);
				}
				Log.d(TAG,"Image " + position + " update from imageCache!!");
			}
			else
			{
				ivImage.setImageResource(DEFAULT_IMAGE);
				Log.d(TAG,"Image " + position + " update!!");
				mUpdateThumbnailListener.onUpdate(position, ivImage);
			}
		}
		
		// set initial value
		float file_size_MB = 0.0f;
		float progress = 0.0f;
		float progressSize_MB = 00.0f;
		// Converts bytes to MB and treats progress as a percent. For example, 5242880 bytes at
		// progress 40 give 5.0 MB and 2.0 MB, shown as "2MB/5MB".
		if( dataList.get(position).get("file_size") != null)
			file_size_MB = Float.parseFloat(dataList.get(position).get("file_size").toString()) / (1024*1024) ;
		if( dataList.get(position).get("progress") != null)
			progress = Float.parseFloat(dataList.get(position).get("progress").toString()) ;
		if(file_size_MB != 0.0f || progress != 0.0f)
		{
			progressSize_MB = (file_size_MB * progress) / 100 ;
		}
		tvDownloading.setText(mDecimalFormat.format(progressSize_MB)+"MB/"+mDecimalFormat.format(file_size_MB)+"MB");
		
		// "status" is required in every map. A missing value throws here.
		int status = Integer.parseInt(dataList.get(position).get("status").toString());

		// Waiting: only cancel is offered, and both progress layers are reset.
		if(status == DL_STAT_WAIT)
		{
			btnCancel.setVisibility(View.VISIBLE);
			btnRetry.setVisibility(View.INVISIBLE);
			pbProgress.setVisibility(View.VISIBLE);
			tvLoadingStatus.setVisibility(View.VISIBLE);
			tvDownloading.setVisibility(View.VISIBLE);
			pbProgress.setProgress(0);
			pbProgress.setSecondaryProgress(0);
			tvLoadingStatus.setText(R.string.msg_wait_for_download);
			btnViewPhoto.setVisibility(View.INVISIBLE);
		}
		else if(status == DL_STAT_DOWNLOADING)
		{
			// Downloading: no buttons are shown, and the bar takes the percent truncated to an
			// int.
			btnCancel.setVisibility(View.INVISIBLE);
			btnRetry.setVisibility(View.INVISIBLE);
			pbProgress.setVisibility(View.VISIBLE);
			tvLoadingStatus.setVisibility(View.VISIBLE);
			tvDownloading.setVisibility(View.VISIBLE);
			pbProgress.setProgress((int)progress);
			pbProgress.setSecondaryProgress(0);
			tvLoadingStatus.setText(R.string.msg_downloading);
			btnViewPhoto.setVisibility(View.INVISIBLE);
		}
		else if(status == DL_STAT_FAIL)
		{
			// Failed: cancel and retry are both offered, and a full secondary bar marks the row as
			// ended.
			btnCancel.setVisibility(View.VISIBLE);
			btnRetry.setVisibility(View.VISIBLE);
			pbProgress.setVisibility(View.VISIBLE);
			tvLoadingStatus.setVisibility(View.VISIBLE);
			tvDownloading.setVisibility(View.VISIBLE);
			pbProgress.setProgress(0);
			pbProgress.setSecondaryProgress(100);
			tvLoadingStatus.setText(R.string.msg_download_error);
			btnViewPhoto.setVisibility(View.INVISIBLE);
		}
		else if(status == DL_STAT_COMPLETED)
		{
			// Completed: rows reached from the SNS path keep the full bar, and all other rows show
			// only the view-photo button.
			if(isFromSNS)
			{
				btnCancel.setVisibility(View.INVISIBLE);
				btnRetry.setVisibility(View.INVISIBLE);
				pbProgress.setVisibility(View.VISIBLE);
				tvLoadingStatus.setVisibility(View.VISIBLE);
				tvDownloading.setVisibility(View.VISIBLE);
				pbProgress.setProgress(100);
				pbProgress.setSecondaryProgress(0);
				tvLoadingStatus.setText(R.string.msg_download_successfully);
				btnViewPhoto.setVisibility(View.INVISIBLE);
			}
			else
			{
				btnCancel.setVisibility(View.INVISIBLE);
				btnRetry.setVisibility(View.INVISIBLE);
				pbProgress.setVisibility(View.INVISIBLE);
				tvLoadingStatus.setVisibility(View.INVISIBLE);
				tvDownloading.setVisibility(View.INVISIBLE);
				btnViewPhoto.setVisibility(View.VISIBLE);
			}
		}		
		else if(status == DL_STAT_CANCEL)
		{
			// Cancelled: no buttons are shown, and the bar is drawn as in the failed state.
			btnCancel.setVisibility(View.INVISIBLE);
			btnRetry.setVisibility(View.INVISIBLE);
			pbProgress.setVisibility(View.VISIBLE);
			tvLoadingStatus.setVisibility(View.VISIBLE);
			tvDownloading.setVisibility(View.VISIBLE);
			pbProgress.setProgress(0);
			pbProgress.setSecondaryProgress(100);
			tvLoadingStatus.setText(R.string.msg_download_canceled);
			btnViewPhoto.setVisibility(View.INVISIBLE);
		}
					
		return convertView;
	}

	public void setUpdateThumbnailListener(UpdateThumbnailListener listener)
	{
		mUpdateThumbnailListener = listener;
	}
	
	public interface UpdateThumbnailListener
	{
		 void onUpdate(int position, ImageView view);
	}
	
	public void setDLButtonClickListener(DLButtonClickListener listener)
	{
		mDLButtonClickListener = listener;
	}
	
	public interface DLButtonClickListener
	{
		void onClick(int position, int btnType);
	}
	
	public class DownloadListViewTag
	{
		ImageView ivImage;
		ProgressBar ivProgress;
		Button btnCancel;
		Button btnRetry;
		Button btnViewPhoto;
		TextView tvDownloading;
		TextView tvLoadingStatus;
	}
	
	/**
	 * The position set as the button tag in getView is parsed back and forwarded. A null
	 * DLButtonClickListener throws here, as it does in the other two click handlers.
	 */
	private View.OnClickListener mRetryClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			//the tag of clicked view is the index of list
			int retryIndex = Integer.valueOf(v.getTag().toString());
			Log.d(TAG, "retryIndex = " + retryIndex);
			mDLButtonClickListener.onClick(retryIndex,BTN_TYPE_RETRY);
		}
	};
	
	private View.OnClickListener mCancelClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			//the tag of clicked view is the index of list
			int cancelIndex = Integer.valueOf(v.getTag().toString());
			Log.d(TAG, "cancelIndex = " + cancelIndex);
			mDLButtonClickListener.onClick(cancelIndex, BTN_TYPE_CANCEL);
		}
	};
	
	private View.OnClickListener mViewPhotoClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			//the tag of clicked view is the index of list
			int viewPhotoIndex = Integer.valueOf(v.getTag().toString());
			Log.d(TAG, "viewPhotoIndex = " + viewPhotoIndex);
			mDLButtonClickListener.onClick(viewPhotoIndex, BTN_TYPE_VIEW_PHOTO);
		}
	};
}
