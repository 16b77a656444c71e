/*
 * Stops the camera's RTSP live stream over Wi-Fi and reports STOP_RTSP_OK or STOP_RTSP_Fail to a
 * Handler. stopRTSP sends the stop request under the 30000 timeout and polls the status call until
 * it returns pass or fail. It then resets the timeout to 0, whatever the outcome.
 */
package com.brarovex.dcasst2.runnable.gh680f;

import android.os.Handler;
import android.util.Log;

import com.brarovex.dcasst2.common.CommonData;
import com.main.Wifi.WiFi_Function.WiFi_Function;

public class GH680_Stop_RTSP_Runnable implements Runnable{
	final static String TAG = CommonData.TAG;
	final static boolean debug = true;
	private Handler mEventHandler;
	private WiFi_Function mWifiFunc;
	
	final static int STATUS_PASS =1 ; 
	final static int STATUS_FAIL =2 ;
	final static int timeout =30000 ;
	
	/**
	 * Like the other result codes in this package, the failure code is the negative of the success
	 * code, and each runnable has its own number, so one Handler can tell the results apart.
	 */
	public final static int STOP_RTSP_OK		= 106;
	public final static int STOP_RTSP_Fail		= -106;
	
	public GH680_Stop_RTSP_Runnable(WiFi_Function aWifiFunc, Handler aEventHandler) {
		mWifiFunc 	= aWifiFunc;
		mEventHandler = aEventHandler;
	}
	
	@Override
	public void run() {
		boolean   Result  = false;
		if(!checkParameters()){
			Result = false;
		}
		else{
			if( stopRTSP() == STATUS_PASS )
			{
				Result = true;
			}
			else
			{
				Result = false;
			}
			
		}
		
		if(Result)
			mEventHandler.sendEmptyMessage(STOP_RTSP_OK);
		else
			mEventHandler.sendEmptyMessage(STOP_RTSP_Fail);
	}
	
	
	private boolean checkParameters(){
		boolean isReady 	= false;
		if(mWifiFunc != null && mEventHandler != null)
			isReady  = true;
		return isReady;
	}
	
	/**
	 * Returns the last polled status: the loop keeps polling, with no pause, on any value other
	 * than STATUS_PASS or STATUS_FAIL, and an exception becomes STATUS_FAIL.
	 */
	private int stopRTSP(){
		if(debug)Log.e(TAG, "stopRTSP() start");
		int nStatus = STATUS_FAIL;		
		try {			
			mWifiFunc.WiFi_SetTimeout(timeout);
			mWifiFunc.WiFi_StopRTSP();
			while (true){
				nStatus = mWifiFunc.WiFi_StopRTSP_CheckStatus();    //   0x0001 ok ; 0x0002 fail
				if (nStatus == STATUS_PASS) {
					if(debug)Log.e(TAG, "stopRTSP(), WiFi_StopRTSP_CheckStatus ok");
					break;
				} else if (nStatus == STATUS_FAIL) {
					if(debug)Log.e(TAG, "stopRTSP(), WiFi_StopRTSP_CheckStatus exception!!");
					break;
				}
			}			
		} catch (Exception e) {
			e.printStackTrace();
			if(debug)Log.e(TAG, "Error stopRTSP "+e.getClass()+" ,"+e.getMessage());
			nStatus = STATUS_FAIL;
		} finally {
			mWifiFunc.WiFi_SetTimeout(0);
			if(debug)Log.e(TAG, "stopRTSP() end");		
		}
		return nStatus;
	}
	
	
}
