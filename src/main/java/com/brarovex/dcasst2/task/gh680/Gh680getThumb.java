/*
 * AsyncTask that loads one thumbnail for a list cell from three parameters: folder index, file
 * index and position in the list. In the background it decodes a copy from the thumbnail directory
 * if one exists. Otherwise it asks the camera to write the thumbnail there and decodes that file.
 * It then reports the bitmap or a broken-image result to the listener. On the UI thread the
 * bitmap, or the error drawable for a broken image, is set only if the ImageView is still shown
 * and still carries this task's tag.
 */
package com.brarovex.dcasst2.task.gh680;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;

import com.brarovex.dacsst2.apicontrol.ApiManager;
import com.brarovex.dacsst2.apicontrol.onCreateThumbListener;
import com.brarovex.dcasst2.R;
import com.brarovex.dcasst2.common.CommonData;
import com.main.Wifi.WiFi_Function.WiFi_Function;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Gh680getThumb extends AsyncTask<Integer, Integer, Bitmap>{
	private ApiManager mApiManager;	
	private Handler mHandler;
	private WiFi_Function mWifiFunc;	
	private ImageView mIvThumb;		
	private String mIvTag;	
	private String mKey;	
	private int mIndexInList;	
	private onCreateThumbListener mOnCreateThumbListener;	
	private String mOripath, mThumbPath;
	private BitmapFactory.Options mOptions;
	private boolean mIsFileError;
	private int mFolderIndex, mFileIndex;
	
	public Gh680getThumb(	ApiManager apiManager, ImageView imageView,  String tag, 	
			String key, onCreateThumbListener onCreateThumbListener)
	{
		mOptions = new BitmapFactory.Options();
		mApiManager = apiManager;
		mHandler = mApiManager.getHandler();
		mWifiFunc = mApiManager.getAppHelper().getGlobalWiFi_Function();
		mIvThumb = imageView;	
		mIvTag = tag;
		mKey = key;	
		mOnCreateThumbListener = onCreateThumbListener;		
		mOripath = mApiManager.getOriPath();	
		mThumbPath = mApiManager.getThumbPath();
		// Full decode (inJustDecodeBounds false) with purgeable, input-shareable bitmaps; the same
		// options serve both the cached file and the freshly fetched one.
		mOptions.inPurgeable = true;
		mOptions.inInputShareable = true;
		mOptions.inJustDecodeBounds = false;
	}

	@Override
	protected Bitmap doInBackground(Integer... params) {
		// params must hold at least three values in this order: folder index, file index, list
		// position.
		mFolderIndex = params[0];
		mFileIndex = params[1];
		mIndexInList = params[2];
		
		Bitmap returnImg = null;
		try {
			// Only the tag is read here: the cell may not be attached yet while getView still runs.
			if (mIvThumb.getTag().toString().equals(mIvTag)) {
				returnImg = getThumb();
				createListen(returnImg);
			}
		} catch (Exception e) {
			// Any exception, including one rethrown by getFromApi or a null tag, sends -11 and
			// returns null, so no bitmap reaches onPostExecute.
			e.printStackTrace();
			Log.e("BenQCamera", "getthumb error");
			mHandler.sendEmptyMessage(-11);
		}
		return returnImg;
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		super.onPostExecute(result);
		// Visibility and tag are checked again because the view's tag may have changed to another
		// item while the task ran.
		if (checkAction()) {
			if (result != null)
				mIvThumb.setImageBitmap(result);
			else if(mIsFileError){
				mIvThumb.setImageResource(R.drawable.img_error);
			}
		}
	}
	
	private Bitmap getThumb() throws Exception{
		Bitmap ret = null;
		// The name comes from CommonData.getThumbnailName, so the cache lookup and the download
		// use the same file.
		String filename = CommonData.getThumbnailName(mFolderIndex, mFileIndex);
		ret = getFromFileIfExists(filename);
		
		if( ret == null ){
			ret = getFromApi(filename);
		}
		
		return ret;
	}
	
	private Bitmap getFromFileIfExists(String filename){
		Bitmap result = null;
		File file = new File(mThumbPath + filename);
		FileInputStream is = null;
		
		if( file.exists() ){
			try {
				is = new FileInputStream(mThumbPath + filename);
				if (is != null) {
					// A file that exists but fails to decode gives null, which makes getThumb
					// fetch it from the camera again.
					result = BitmapFactory.decodeFileDescriptor(is.getFD(), null, mOptions);
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					if (is != null) {
						is.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		return result;
	}
	
	private boolean checkAction() {		
		return mIvThumb.isShown() && mIvThumb.getTag().toString().equals(mIvTag);	
	}
	
	private Bitmap getFromApi(String filename )throws Exception{
		Bitmap result = null;
		if( mWifiFunc == null )
			return result;
		
		try{
			// The camera download writes into mThumbPath, which is why success is read back
			// through getFromFileIfExists.
			mWifiFunc.SetStorePath(mOripath, mThumbPath);
			mWifiFunc.WiFi_SetTimeout(30000);
			mWifiFunc.WiFi_Playback_GetNormalThumb(mFolderIndex, mFileIndex, filename );
			int status = 0;
			
			// Busy-polls: status 1 reads the saved file, 2 leaves null, 3 marks the file as
			// broken, and any other status keeps polling.
			do{				
				status = mWifiFunc.WiFi_Playback_GetNormalThumb_CheckStatus();
				
				if( status == 1 ){
					Log.e("BenQCamera", "getthumb ok");
					result = getFromFileIfExists(filename);
					break;
				}else if( status == 2 ){
					Log.e("BenQCamera", "getthumb fail");
					break;
				}else if( status == 3 ){
					Log.e("BenQCamera", "getthumb brokenimg");
					mIsFileError = true;
					break;
				}
			}while( true );
		}catch(Exception e){
			// Rethrown so doInBackground reports the failure; the finally still resets the
			// timeout.
			throw e;
		}finally{
			mWifiFunc.WiFi_SetTimeout(0);
		}
		return result;
	}
	
	private void createListen(Bitmap img) {			
		// Called on the background thread; with no bitmap and no broken-image flag, as after
		// status 2, the listener is not called.
		if (mOnCreateThumbListener != null){
			if( img != null )
				mOnCreateThumbListener.onCreateOk(mKey, img);		
			else if( mIsFileError ){
				mOnCreateThumbListener.onBrokenImg(mIndexInList);
			}
		}
	}
}
