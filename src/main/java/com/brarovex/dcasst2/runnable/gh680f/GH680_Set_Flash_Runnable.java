/*
 * Sets the camera's flash mode over Wi-Fi on a worker thread and reports the outcome to a Handler.
 * run checks that the Wi-Fi object and the Handler exist and maps the mode number given to the
 * constructor to one of three PTP/IP flash constants. It then sends Set_Flash_OK or
 * Set_Flash_Fail. Unlike the zoom, live-view and RTSP runnables here, no timeout is set around the
 * request.
 */
package com.brarovex.dcasst2.runnable.gh680f;

import android.os.Handler;
import android.util.Log;

import com.brarovex.dcasst2.common.CommonData;
import com.main.Wifi.WiFi_Function.WiFi_Function;
import com.main.Wifi.Wifi_Def.PTPIP_Const;

public class GH680_Set_Flash_Runnable implements Runnable{
	final static String TAG = CommonData.TAG;
	final static boolean debug = true;
	private Handler mEventHandler;
	private WiFi_Function mWifiFunc;
	/**
	 * Only 0, 1 and 2 (ON, AUTO, OFF) select a request; any other value makes setFlashmode return
	 * false, and the Handler gets Set_Flash_Fail without any call to the camera.
	 */
	private int mFlashMode;
	
	final static int STATUS_PASS =1 ; 
	final static int STATUS_FAIL =2 ;
	final static int timeout =30000 ;
	
	public final static int Set_Flash_OK 		= 111;
	public final static int Set_Flash_Fail		= -111;		
	
	public GH680_Set_Flash_Runnable(WiFi_Function aWifiFunc, Handler aEventHandler, int aFlashMode) {
		mWifiFunc 	= aWifiFunc;
		mEventHandler = aEventHandler;
		mFlashMode  = aFlashMode;
	}
	
	@Override
	public void run() {
		boolean   Result  = false;		
		if(!checkParameters()){
			Result = false;
		}
		else {
		    Result = setFlashmode();			
		}
		
		// reported as done or failed according to the outcome
		mEventHandler.sendEmptyMessage(Result ? Set_Flash_OK : Set_Flash_Fail);
	}

	private boolean checkParameters(){
		boolean isReady 	= false;
		if(mWifiFunc != null && mEventHandler != null)
			isReady  = true;
		return isReady;
	}
	
    /**
     * Picks the request by mode: for example, mFlashMode 1 calls setFlashAUTO, which sends
     * FLASH_MODE_AUTO; the default branch leaves isReady false.
     */
    private boolean setFlashmode(){
		boolean isReady 	= false;
		
		switch(mFlashMode){
		case 0:
			isReady = setFlashON();
			break;
		case 1:
			isReady = setFlashAUTO();
			break;
		case 2:
			isReady = setFlashOFF();
			break;
		default:
			break;
		}
		
		return isReady;
	}
	
    /**
     * Returns the boolean reported by WiFi_SetDSCFlashMode, and an exception is logged and counted
     * as failure; setFlashAUTO and setFlashOFF follow the same pattern with their own constant.
     */
    private boolean setFlashON() { 
		if(debug)Log.e(TAG, "setFlashON() start");
		boolean isReady = false;
		
		try{
			isReady = mWifiFunc.WiFi_SetDSCFlashMode(PTPIP_Const.FLASH_MODE_ON);
		}
		catch(Exception e) {
			e.printStackTrace();
			if(debug)Log.e(TAG, "error setFlashON "+e.getClass()+" ,"+e.getMessage());
		}
		if(isReady) {
			if(debug)Log.e(TAG, "setFlashON() ok");
		}
		else
		{
			if(debug)Log.e(TAG, "setFlashON() exception");
		}			
		
		if(debug)Log.e(TAG, "setFlashON() end");
		return isReady;
	}
	
	private boolean setFlashAUTO() { 
		if(debug)Log.e(TAG, "setFlashAUTO() start");
		boolean isReady = false;
		
		try{
			isReady = mWifiFunc.WiFi_SetDSCFlashMode(PTPIP_Const.FLASH_MODE_AUTO);
		}
		catch(Exception e) {
			e.printStackTrace();
			if(debug)Log.e(TAG, "Error setFlashAUTO "+e.getClass()+" ,"+e.getMessage());
		}
		if(isReady) {
			if(debug)Log.e(TAG, "setFlashAUTO() ok");
		}
		else
		{
			if(debug)Log.e(TAG, "setFlashAUTO() exception");
		}			
		
		if(debug)Log.e(TAG, "setFlashAUTO() end");
		return isReady;
	}
	
	private boolean setFlashOFF() { 
		if(debug)Log.e(TAG, "setFlashOFF() start");

		boolean isReady = false;
		
		try{
			isReady = mWifiFunc.WiFi_SetDSCFlashMode(PTPIP_Const.FLASH_MODE_OFF);
		}
		catch(Exception e) {
			e.printStackTrace();
			if(debug)Log.e(TAG, "Error setFlashOFF "+e.getClass()+" ,"+e.getMessage());
		}
		if(isReady) {
			if(debug)Log.e(TAG, "setFlashOFF() ok");
		}
		else
		{
			if(debug)Log.e(TAG, "setFlashOFF() exception");
		}			
		
		if(debug)Log.e(TAG, "setFlashOFF() end");
		return isReady;
	}
	
	
	

}
