/*
 * Sends one remote-control zoom request to the camera over Wi-Fi and tells a Handler whether it
 * succeeded, with Set_Zoom_OK or Set_Zoom_Fail. The movement value from the constructor is passed
 * through unchanged, and the Wi-Fi layer decides what it means.
 */
package com.brarovex.dcasst2.runnable.gh680f;

import android.os.Handler;
import android.util.Log;

import com.brarovex.dcasst2.common.CommonData;
import com.main.Wifi.WiFi_Function.WiFi_Function;

public class GH680_Set_Zoom_Runnable implements Runnable{
	final static String TAG = CommonData.TAG;
	final static boolean debug = true;
	private Handler mEventHandler;
	private WiFi_Function mWifiFunc;
	private int mMovement;
	
	final static int STATUS_PASS =1 ; 
	final static int STATUS_FAIL =2 ;
	final static int timeout =30000 ;
	
	public final static int Set_Zoom_OK 		= 110;
	public final static int Set_Zoom_Fail		= -110;		
	
	
	public GH680_Set_Zoom_Runnable(WiFi_Function aWifiFunc, Handler aEventHandler, int aMovement) {
		mWifiFunc 	= aWifiFunc;
		mEventHandler = aEventHandler;
		mMovement = aMovement;
	}
	
	@Override
	public void run() {
		boolean   Result  = false;		
		if(!checkParameters()){
			Result = false;
		}
		else {
		    Result = Zooming();			
		}
		
		if(Result)
			mEventHandler.sendEmptyMessage(Set_Zoom_OK);
		else
			mEventHandler.sendEmptyMessage(Set_Zoom_Fail);
	}

	private boolean checkParameters(){
		boolean isReady 	= false;
		if(mWifiFunc != null && mEventHandler != null)
			isReady  = true;
		return isReady;
	}
	
	
    /**
     * Wraps the zoom call with the 30000 timeout and resets it to 0 in finally, so the reset
     * happens even if the call throws; an exception leaves isReady false and produces
     * Set_Zoom_Fail.
     */
    private boolean Zooming() { 	
		if(debug)Log.e(TAG, "Zooming() start");
		boolean isReady = false;
		
		try{
			mWifiFunc.WiFi_SetTimeout(timeout);
			isReady = mWifiFunc.WiFi_RemoteControl_Zooming(mMovement);
		}
		catch(Exception e) {
			e.printStackTrace();
			if(debug)Log.e(TAG, "Error Zooming "+e.getClass()+" ,"+e.getMessage());
		}finally{
			mWifiFunc.WiFi_SetTimeout(0);
			if(isReady) {
				if(debug)Log.e(TAG, "Zooming(), set zoom ok!!");
			}
			else
			{
				if(debug)Log.e(TAG, "Zooming(), set zoom fail!!");
			}			
			
			if(debug)Log.e(TAG, "Zooming() end");		
		}
		return isReady;
	}
	
}
