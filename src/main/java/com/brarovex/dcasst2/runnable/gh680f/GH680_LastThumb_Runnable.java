/*
 * Fetches the thumbnail of the newest photo on a connected camera over Wi-Fi and posts it to a
 * Handler as a Bitmap. run first checks its collaborators and has the camera rescan its files. It
 * then reads the folder count and the per-folder object counts and picks the last object of the
 * last non-empty folder. getNormalThumb has the Wi-Fi layer store that thumbnail under a
 * timestamped name, and makeBitmap decodes it from mThumbPath. Each Wi-Fi step sets the shared
 * timeout on mWifiFunc before its request and resets it to 0 afterwards.
 */
package com.brarovex.dcasst2.runnable.gh680f;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.brarovex.dcasst2.common.CommonData;
import com.main.Wifi.PTPIP_Structure.sPTPIP_ObjectInfo;
import com.main.Wifi.WiFi_Function.WiFi_Function;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class GH680_LastThumb_Runnable implements Runnable{
	final static String TAG = CommonData.TAG;
	final static boolean debug = true;
	private Handler mEventHandler;
	private WiFi_Function mWifiFunc;
	private String mObjPath;
	/**
	 * Directory prefix for the saved thumbnail; makeBitmap appends the file name to it directly,
	 * so it must already end with a path separator.
	 */
	private String mThumbPath;
	
	/**
	 * Values returned by the Wi-Fi check-status calls; any other value keeps the polling loops
	 * below asking again.
	 */
	final static int STATUS_PASS =1 ; 
	final static int STATUS_FAIL =2 ;
	final static int timeout =30000 ;
	
	/**
	 * LastThumb_OK carries the Bitmap, possibly null, in Message.obj; LastThumb_Fail carries
	 * nothing.
	 */
	public final static int LastThumb_OK		= 102;
	public final static int LastThumb_Fail		= -102;	
	
	
	public GH680_LastThumb_Runnable(WiFi_Function aWifiFunc, Handler aEventHandler ,String aObjPath ,String aThumbPath) {
		mWifiFunc 	= aWifiFunc;
		mEventHandler = aEventHandler;
		mObjPath	=	aObjPath;
		mThumbPath	=	aThumbPath;
	}
	
	@Override
	public void run() {
		boolean   Result  = false;
		int 	  nStatus = STATUS_FAIL;
		Bitmap 	  bm = null;
		
		
		if(!checkParameters()){
			Result = false;
		}
		else if (scanFile() != STATUS_PASS) {// force you scan existed files on DSC
			Result = false;
		}
		else{		
			try{										
					int nFolderCount = 0;
					int[] nObjectCount_eachFolder = null;	
					String Filename = "";
					
					// Folder and object indices sent to the camera are zero-based: with counts [3,
					// 0, 5, 0, 0] the loop below stops at nFolderCount 3, and the thumbnail
					// requested is folder 2, object 4.
					nFolderCount = mWifiFunc.WiFi_Playback_Scan_folder_Num();
					nObjectCount_eachFolder = mWifiFunc.WiFi_Playback_Scan_Object_Num();
					// Empty folders at the end are skipped, so the last photo of the last
					// non-empty folder is shown. An empty camera counts as success with a null
					// Bitmap. Checking here also keeps the index arithmetic below from going
					// negative.
					while (nFolderCount > 0 && nObjectCount_eachFolder[nFolderCount-1] == 0) nFolderCount--;
					if (nFolderCount == 0 || nObjectCount_eachFolder[nFolderCount-1] == 0) {
						Result=true;						
					}
					else
					{
						// The timestamp gives each fetch its own file name, so repeated fetches
						// write distinct files as long as the stamp differs.
						Filename =  "thumb" + CommonData.getCurrentTimeStamp() + ".jpg";
						if(!Filename.equals(""))
						{
							nStatus = getNormalThumb(nFolderCount, nObjectCount_eachFolder, Filename);
							if(nStatus == STATUS_PASS)
							{
								Result=true;
								// A decode failure is not treated as an error: Result stays true
								// and the handler gets a null Bitmap, the same as for an empty
								// camera.
								bm = makeBitmap(mThumbPath, Filename);
							}
						}
					}				
			}			
			catch(Exception e){	
				e.printStackTrace();	
				Log.e(TAG, "Error GH680_LastThumb_Runnable "+e.getClass()+" ,"+e.getMessage());
				Result = false;
			}
		}
		if(Result)
		{
			// obtainMessage puts bm into Message.obj, so the receiver has to check for null before
			// drawing it.
			Message msg = mEventHandler.obtainMessage(LastThumb_OK, bm);
			mEventHandler.sendMessage(msg);
		}
		else
			mEventHandler.sendEmptyMessage(LastThumb_Fail);
	}
	
	/**
	 * Only the Wi-Fi object and the Handler are checked; the two store paths are passed on as
	 * given.
	 */
	private boolean checkParameters(){
		boolean isReady 	= false;
		if(mWifiFunc != null && mEventHandler != null)
			isReady  = true;
		return isReady;
	}
	

	/**
	 * Starts a full file-structure scan on the camera and polls its status; run reads the folder
	 * and object counts only after this returns STATUS_PASS.
	 */
	private int scanFile() {
		if(debug)Log.e(TAG, "scanFile() start");
		int nStatus = STATUS_FAIL;

		try {
			mWifiFunc.WiFi_SetTimeout(timeout);
			mWifiFunc.WiFi_Playback_Scan_File_Structure();
			// Polls without pausing; an exception from the check call ends the loop and is
			// returned as STATUS_FAIL.
			while (true) {
				nStatus = mWifiFunc.WiFi_Playback_Scan_File_CheckStatus();
				if (nStatus == STATUS_PASS) {
					if(debug)Log.e(TAG, "scanFile(), WiFi_Playback_Scan_File_Structure ok");
					break;
				} else if (nStatus == STATUS_FAIL) {
					if(debug)Log.e(TAG, "scanFile(), WiFi_Playback_Scan_File_Structure exception!!");
					break;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			if(debug)Log.e(TAG, "Error scanFile "+e.getClass()+" ,"+e.getMessage());
			nStatus = STATUS_FAIL;
		} finally {
			// Runs on success, failure and exception alike, so the next Wi-Fi call starts with the
			// timeout reset to 0.
			mWifiFunc.WiFi_SetTimeout(0);
			if(debug)Log.e(TAG, "scanFile() end");
		}
		return nStatus;
	}
	
	/**
	 * Requests object info for the same last object that run targets and polls for completion. It
	 * then builds a name through makeFileName and returns "" when the request fails or throws.
	 */
	private String getObjectInfo(int nFolderCount, int[] nObjectCount_eachFolder) {
		if(debug)Log.e(TAG, "getObjectInfo() start");
		int nStatus = STATUS_FAIL;
		String fileName = "";

		try {
			mWifiFunc.WiFi_SetTimeout(timeout);
			mWifiFunc.WiFi_Playback_GetObjectInfo(nFolderCount - 1, nObjectCount_eachFolder[nFolderCount - 1] - 1);
			while (true) {
				nStatus = mWifiFunc.WiFi_Playback_GetObjectInfo_CheckStatus();
				if (nStatus == STATUS_PASS) {
					if(debug)Log.e(TAG, "getObjectInfo(), WiFi_Playback_GetObjectInfo ok");
					
					break;
				} else if (nStatus == STATUS_FAIL) {
					if(debug)Log.e(TAG, "getObjectInfo(), WiFi_Playback_GetObjectInfo exception!!");
					break;
				}
			}
			fileName = makeFileName(nStatus, nFolderCount, nObjectCount_eachFolder);

		} catch (Exception e) {
			e.printStackTrace();
			if(debug)Log.e(TAG, "Error getObjectInfo "+e.getClass()+" ,"+e.getMessage());
		} finally {
			mWifiFunc.WiFi_SetTimeout(0);
			if(debug)Log.e(TAG, "getObjectInfo() end");
		}
		return fileName;
	}
	
	/**
	 * Builds a local name from the camera's file name: the part before the last dot, then the
	 * current timestamp, then .jpg. For example, IMG_0001.JPG becomes IMG_0001 followed by the
	 * stamp and .jpg. A name with no dot makes substring throw, which is caught and yields "", as
	 * does any nStatus other than 1.
	 */
	private String makeFileName(int nStatus , int nFolderCount ,int[] nObjectCount_eachFolder) {
		sPTPIP_ObjectInfo ObjectInfo;
		String fileName = "";

		try {
			if (nStatus == 1) {
				ObjectInfo = mWifiFunc.WiFi_Playback_GetFileInfo(nFolderCount - 1, nObjectCount_eachFolder[nFolderCount - 1] - 1);
				String tempFileName =	ObjectInfo.filename;
				String tempFileName2 = tempFileName.substring(0,tempFileName.lastIndexOf("."));
				fileName = tempFileName2+ CommonData.getCurrentTimeStamp()+".jpg";

				if(debug)Log.e(TAG, "fileName = "+fileName);
			}

		} catch (Exception e) {
			e.printStackTrace();
			if(debug)Log.e(TAG, "Error makeFileName "+e.getClass()+" ,"+e.getMessage());
			fileName = "";
		} 
		return fileName;
	}
	
	/**
	 * Passes both store paths to the Wi-Fi layer before requesting the thumbnail of the chosen
	 * object under fileName. Returns the last polled status, or STATUS_FAIL on an exception.
	 */
	private int getNormalThumb(int nFolderCount, int[] nObjectCount_eachFolder, String fileName) {
		if(debug)Log.e(TAG, "getNormalThumb() start");
		int nStatus = STATUS_FAIL;

		try {
			mWifiFunc.SetStorePath(mObjPath, mThumbPath);
			mWifiFunc.WiFi_SetTimeout(timeout);
			mWifiFunc.WiFi_Playback_GetNormalThumb(nFolderCount - 1, nObjectCount_eachFolder[nFolderCount - 1] - 1, fileName);
			while (true) {
				nStatus = mWifiFunc.WiFi_Playback_GetNormalThumb_CheckStatus();
				if (nStatus == STATUS_PASS) {
					if(debug)Log.e(TAG, "WiFi_Playback_GetNormalThumb ok");
					break;
				} else if (nStatus == STATUS_FAIL) {
					if(debug)Log.e(TAG, "WiFi_Playback_GetNormalThumb exception!!");
					break;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			if(debug)Log.e(TAG, "Error getNormalThumb "+e.getClass()+" ,"+e.getMessage());
			nStatus = STATUS_FAIL;
		} finally {
			mWifiFunc.WiFi_SetTimeout(0);
			if(debug)Log.e(TAG, "getNormalThumb() end");
		}
		return nStatus;
	}
	

	/**
	 * Opens path + fileName, joined with no separator, and decodes it with BitmapFactory; returns
	 * null if the file is missing, unreadable or not a decodable image.
	 */
	private Bitmap makeBitmap(String path , String fileName){
		Bitmap bitmap = null;
		BitmapFactory.Options 	option = new BitmapFactory.Options();
		FileInputStream			is;
		
		// These flags let the system reclaim the decoded pixel memory on older Android versions;
		// newer versions ignore them.
		option.inPurgeable = true;
		option.inInputShareable = true;
		option.inJustDecodeBounds = false;
		
		try {
			is =new FileInputStream(path +fileName);
			if (is != null) {
			    bitmap = BitmapFactory.decodeFileDescriptor(is.getFD(), null, option);
			    if(debug)Log.e(TAG, "bitmap = null?"+ ((bitmap == null)?"YES":"NO"));
			    is.close();			    
			}					
		}
		catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;
	}
	
	
}
