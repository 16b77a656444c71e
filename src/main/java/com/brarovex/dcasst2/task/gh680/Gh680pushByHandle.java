/*
 * Downloads the objects the camera reports as selected onto the phone, one handle at a time, and
 * reports progress to the UI listener. run() first cancels a pending browse-mode or file-list
 * task. pushByHandle() then fetches the handle list and, for each handle, requests object info and
 * a partial download, polling the WiFi function until it reports a final status. Cancellation and
 * abandonment are read from the manager's mDownloadOri state between steps. mIsException, which
 * any step can set, decides whether run() posts an error message or finishes the progress bar with
 * the last status.
 */
package com.brarovex.dcasst2.task.gh680;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.brarovex.dacsst2.apicontrol.ApiManager;
import com.brarovex.dacsst2.apicontrol.UIListener;
import com.brarovex.dcasst2.common.CommonData;
import com.main.Wifi.WiFi_Function.WiFi_Function;

public class Gh680pushByHandle implements Runnable {

	private ApiManager mApiManager;
	private Handler mHandler;
	private WiFi_Function mWifiFunc;
	private String mOriPath;
	private String mThumbPath;	
	/**
	 * Counts objects downloaded without cancellation; it rises only on status 1 in
	 * getObjectPartialByHandle and is what updateBar reports.
	 */
	private int currentNum;
	
	private boolean mIsException;
	/**
	 * Passed to pushByCameraFinishbar as 1 or 0.
	 */
	private int mIsQkey;
	
	public Gh680pushByHandle (ApiManager apiManager,boolean isQkey) {
		mApiManager = apiManager;
		mHandler = mApiManager.getHandler();
		
		mWifiFunc = mApiManager.getAppHelper().getGlobalWiFi_Function();
		mOriPath = mApiManager.getOriPath();
		mThumbPath = mApiManager.getThumbPath();
		mIsQkey = isQkey ? 1 : 0;
	}
	
	@Override
	public void run() {
		cancelPreviousSetBrowseModeOrGetFileList();
		if (checkAbandon() == false && mWifiFunc != null) {
			int status = 0;
			
			try {
				status = pushByHandle () ;
			}catch (Exception e) {
				e.printStackTrace();
				mIsException = true;
			}
			
			// Abandonment is checked again after the download, so nothing reaches the UI once the
			// transfer was abandoned midway.
			if (checkAbandon() == false) {
				if (mIsException) {
					getException();
				}else {
					finishBar(status);
				}
			}
		}
	}
	
	/**
	 * Returns the status of the last object handled. That is 0 when the object-info request fails,
	 * when a camera or phone cancel is seen before any download, or when there are no handles. It
	 * is 2 when a cancel hits mid-transfer. Failures are signaled through mIsException, not
	 * through this value.
	 */
	private int pushByHandle () throws Exception {
		int[] handles;
		int status = 0;
		
		if(checkIsCanceledByCamera() || checkIsCanceledByPhone()) {
			return status;
		}
		
		handles = getHandles();
		
		if(handles != null) {
			initBar(handles.length);
			mWifiFunc.SetStorePath(mOriPath, mThumbPath);
			for(int i = 0; i < handles.length; i++) {
				Log.e("BenQCamera","GetObjectByHandle ,new loop start !!! i = " + i);			
				if(checkIsCanceledByCamera()) {
					Log.e("BenQCamera", "GetObjectByHandleSasmple stop isBrowseDownloadCancelByCamera");
					return status;
				}				
				if(getObjectInfoByHandle(handles[i]) == 2){
					mIsException = true;
					return status;
				}
				if(checkIsCanceledByCamera()) {
					Log.e("BenQCamera", "GetObjectByHandleSasmple stop isBrowseDownloadCancelByCamera");
					return status;
				}
				String timeStamp = CommonData.getCurrentTimeStamp();
				// The index plus the current time stamp keeps names distinct within and across
				// runs; e.g. handle index 3 gives "byHandle3", then the stamp, then ".jpg".
				String mFileName = "byHandle" + i + timeStamp + ".jpg";
				status = getObjectPartialByHandle(mFileName, handles[i]);
				if(mIsException) {
					return status;
				}
				// A cancel that arrives after the download completed still deletes the file and
				// reports status 2, so a canceled transfer leaves no output behind.
				if(checkIsCanceledByCamera() || checkIsCanceledByPhone()) {
					Log.e("BenQCamera","WiFi_CancelTransfer()");
					status = 2;
					mWifiFunc.WiFi_CancelTransfer();
					CommonData.deleteFile(mOriPath + mFileName);
					return status;
				}
				updateBar();
			}
		}else {
			// A null handle list is treated as an error, so run() posts the error message instead
			// of finishing the bar.
			mIsException = true;
		}
		return status;
	}
	
	private void initBar(int handleLength) {
		UIListener r = mApiManager.getUiListener();
		if(r != null) {
			r.pushByCameraInitbar(handleLength);
		}
	}
	
	private void updateBar() {
		UIListener r = mApiManager.getUiListener();
		if(r != null) {
			r.pushByCameraUpdatebar(currentNum);
		}
	}
	
	private void finishBar (int status) {
		UIListener r = mApiManager.getUiListener();
		if(r != null) {
			boolean isCanceled = checkIsCanceledByCamera() || checkIsCanceledByPhone();
			r.pushByCameraFinishbar(status, mIsQkey, isCanceled);
		}
	}
	
	private void getException () {
		Message msg = mHandler.obtainMessage(117);
		mHandler.sendMessage(msg);
	}
	
	private void  addScanFile (String mFilePath) {
		UIListener r = mApiManager.getUiListener();
		if(r != null) {
			r.addScanFile(mFilePath);
		}
	}
	
	private int[] getHandles () throws Exception {
		int[] handles = null;
		try{
			// The timeout is reset to 0 in finally, so later calls on the shared WiFi function do
			// not inherit it, even when this call throws.
			mWifiFunc.WiFi_SetTimeout( 6000);
			handles = mWifiFunc.WiFi_GetSelectObjectHandles();
		}catch (Exception e){
			throw e;
		}finally{
			mWifiFunc.WiFi_SetTimeout( 0);
		}
		return handles;
	}
	
	private int getObjectInfoByHandle (int handle) throws Exception {
		boolean mbProcessLock = true;
		int status = 0;
		try{
			mWifiFunc.WiFi_SetTimeout( 30000);
			mbProcessLock = true;
			mWifiFunc.WiFi_Playback_GetObjectInfoByHandle( handle);
			
			// poll until the camera reports success (1) or failure (2)
			while(mbProcessLock){
				status = mWifiFunc.WiFi_Playback_GetObjectInfo_CheckStatus();
				if( status == 1){
					Log.e("BenQCamera","WiFi_Playback_GetObjectInfoByHandle ok");
					break;
				}
				else if( status == 2){	
					Log.e("BenQCamera","WiFi_Playback_GetObjectInfoByHandle fail");
					break;
				}
				
			}
		
		}catch (Exception e)
		{
			throw e;
		}finally{
		
			mWifiFunc.WiFi_SetTimeout( 0);
		}	
		return status;
	}
	
	private int getObjectPartialByHandle (String mFileName,int handle) throws Exception 
	{
		boolean mbProcessLock = true;
		boolean isAlreadyCallCancel  = false;
		int status = 0;
		try{
			mWifiFunc.WiFi_SetTimeout( 30000);
			mWifiFunc.WiFi_Playback_GetObjectPartialByHandle( handle, mFileName, 128);

			// Polls without delay; mbProcessLock is never cleared, so the loop ends only through a
			// break on status 1, 2 or 3.
			while (mbProcessLock)
			{
				status = mWifiFunc.WiFi_Playback_GetObject_CheckStatus();
				if( status == 1)
				{
					// The camera may finish the transfer after a cancel was requested; such a file
					// is deleted and reported as 2, so it is neither counted nor scanned.
					if(checkIsCanceledByCamera() || checkIsCanceledByPhone()) {
						Log.e("BenQCamera", "WiFi_Playback_GetObjectPartialByHandle success but actural canceled !!");
						status = 2;
						CommonData.deleteFile(mOriPath + mFileName);
					}else {
						Log.e("BenQCamera", "WiFi_Playback_GetObjectPartialByHandle ResponseOK");
						currentNum++;
						addScanFile(mOriPath+mFileName);
					}
					break;
				}
				else if( status == 2)
				{
					Log.e("BenQCamera", "WiFi_Playback_GetObjectPartialByHandle ResponseFail");
					CommonData.deleteFile(mOriPath + mFileName);
			
					mWifiFunc.WiFi_SetTimeout(0);
					mIsException = true;
					break;
				}
				else if(status == 3)
				{
					// An error-file response is returned as 1, so pushByHandle moves on to the
					// next handle, but currentNum does not rise and no file is scanned.
					status = 1;
					Log.e("BenQCamera", "WiFi_Playback_GetObjectPartialByHandle ResponseErrorFile");
					break;
				}
				
				// The cancel request is sent only once; polling then continues until the camera
				// reports a final status for the aborted download.
				if(isAlreadyCallCancel == false) {
					if(checkIsCanceledByCamera() || checkIsCanceledByPhone()) {
						isAlreadyCallCancel = true;
						mWifiFunc.WiFi_Playback_CancelPartialDownload();
					}
				}
			}
		}catch (Exception e){
			throw e;
		}finally{
			
			mWifiFunc.WiFi_SetTimeout( 0);
		}
		return status;
	}
	
	private boolean checkIsCanceledByCamera() {
		boolean isCanceled = false;
		if(mApiManager.mDownloadOri.bIsCancelByCamera)
			isCanceled = true;
		// The task also counts as canceled when mObjToCancel holds anything other than this
		// instance's toString(), such as another task's, so a replaced task stops at its next
		// check.
		if(toString().equals(mApiManager.mDownloadOri.mObjToCancel) == false)
			isCanceled = true;
		return isCanceled;
	}
	
	private boolean checkIsCanceledByPhone() {
		boolean isCanceled = false;
		if(mApiManager.mDownloadOri.bIsCancelByPhone)
			isCanceled = true;
		if(toString().equals(mApiManager.mDownloadOri.mObjToCancel) == false)
			isCanceled = true;
		return isCanceled;
	}
	
	private void cancelPreviousSetBrowseModeOrGetFileList() {
		mApiManager.cancelPreviousSetBrowseModeOrGetFileList();
	}
	
	private boolean checkAbandon() {
		return mApiManager.mDownloadOri.bIsAbandoned;
	}

}
