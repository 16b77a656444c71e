/*
 * Runnable that has the camera scan its file structure and, on success, turns the per-folder
 * object counts into a flat list handed to ApiManager.sendFileListToUI. Guards on
 * mApiManager.mGetFileList follow the shared pattern: abandon and cancel checks before the work,
 * and another abandon check after it. The list is delivered before that second check, so an
 * abandoned task may still have sent it. Only the final 113 or -113 message is suppressed.
 */
package com.brarovex.dcasst2.task.gh680;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.brarovex.dacsst2.apicontrol.ApiManager;
import com.main.Wifi.WiFi_Function.WiFi_Function;

import java.util.ArrayList;
import java.util.HashMap;

public class Gh680getFileList implements Runnable{
	private ApiManager mApiManager;	
	private Handler mHandler;	
	private WiFi_Function mWifiFunc;	
		
	public Gh680getFileList(ApiManager apiManager) {	
		this.mApiManager = apiManager;			
		this.mHandler = mApiManager.getHandler();			
		this.mWifiFunc = mApiManager.getAppHelper().getGlobalWiFi_Function();		
	}	

	@Override	
	public void run() {	
		if( checkAbandon() || checkIsCanceled() )	
			return;	
						
		boolean result = false;
		// getFileList runs only when the scan returned 1; a missing function or a failed scan
		// leaves result false and sends no list.
		if( mWifiFunc != null && scanFileStruc() == 1){
			result = true;
			ArrayList<HashMap<String, Object>> fileList = getFileList();		
			sendFileListToUI(fileList);
		}
		
			
		if( checkAbandon() )	
			return;	
			
		if( result ){	
			Message msg = mHandler.obtainMessage(113);	
			mHandler.sendMessage(msg);	
		}else{	
			Message msg = mHandler.obtainMessage(-113);	
			mHandler.sendMessage(msg);	
		}
	}
	
	/**
	 * Returns 1 when the scan succeeded and 2 when it failed or threw; any other status keeps the
	 * busy poll running.
	 */
	private int scanFileStruc() {
		int nStatus = 0;
		try {
			mWifiFunc.WiFi_SetTimeout(30000);
			mWifiFunc.WiFi_Playback_Scan_File_Structure();
			
			do {
				nStatus = mWifiFunc.WiFi_Playback_Scan_File_CheckStatus();
				if (nStatus == 1) {
					Log.e("BenQCamera", "WiFi_Playback_Scan_File_Structure ok");
					break;
				} else if (nStatus == 2) {
					Log.e("BenQCamera", "WiFi_Playback_Scan_File_Structure fail");
					break;
				}
			} while (true);
		} catch (Exception e) {
			e.printStackTrace();
			nStatus = 2;
		}finally{
			mWifiFunc.WiFi_SetTimeout(0);
		}
		return nStatus;
	}
	
	/**
	 * Each entry holds folder_id and file_id as zero-based indices and select set to 0. For counts
	 * {2, 1} the list is (0,0), (0,1), (1,0).
	 */
	private ArrayList<HashMap<String, Object>> getFileList(){
		ArrayList<HashMap<String, Object>> filelist = new ArrayList<HashMap<String, Object>>();
		int folderNum;
		int[] objectNumInEachFolder;
		
		try {
			folderNum = mWifiFunc.WiFi_Playback_Scan_folder_Num();
			objectNumInEachFolder = mWifiFunc.WiFi_Playback_Scan_Object_Num();
			
			// Returns an empty list when there are no folders. Empty folders add no entries, so
			// counts {5, 0} give the 5 entries of the first folder.
			if (folderNum == 0){
				return filelist;
			}
			
			for(int folderIndex = 0; folderIndex < folderNum; folderIndex++){
				// If the count array has fewer elements than folderNum, the index exception is
				// caught below and the entries built so far are returned.
				for(int objectIndexInEachFolder = 0 ; objectIndexInEachFolder < objectNumInEachFolder[folderIndex] ; objectIndexInEachFolder++){
					HashMap<String, Object> hMap = new HashMap<String, Object>();
					hMap.put("folder_id", folderIndex);
					hMap.put("file_id", objectIndexInEachFolder);
					hMap.put("select", 0);
					filelist.add(hMap);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return filelist;
	}
	
	private void sendFileListToUI(ArrayList<HashMap<String, Object>> filelist){
		mApiManager.sendFileListToUI(filelist);
	}
		
	private boolean checkIsCanceled(){	
		boolean result = false;	
		if( !toString().equals(mApiManager.mGetFileList.mObjToCancel) ){	
			result = true;	
		}		
		return result;	
	}	
	
	private boolean checkAbandon(){	
		return mApiManager.mGetFileList.bIsAbandoned;	
	}
	

}
