/*
 * Puts the camera into control mode, then into preview remote-control mode, then starts its RTSP
 * live stream, and reports Live_OK or Live_Fail to a Handler. Each step sets the Wi-Fi timeout
 * before its request and resets it to 0 in finally. The steps run in that order and stop at the
 * first one that fails.
 */
package com.brarovex.dcasst2.runnable.gh680f;

import android.os.Handler;
import android.util.Log;

import com.brarovex.dcasst2.common.CommonData;
import com.main.Wifi.WiFi_Function.WiFi_Function;
import com.main.Wifi.Wifi_Def.PTPIP_Const;

public class GH680_Start_ControlM_Runnable implements Runnable{
	final static String TAG = CommonData.TAG;
	final static boolean debug = true;
	private Handler mEventHandler;
	private WiFi_Function mWifiFunc;
	
	final static int STATUS_PASS =1 ; 
	final static int STATUS_FAIL =2 ;
	final static int timeout =30000 ;
	public final static int Live_OK		= 104;
	public final static int Live_Fail	= -104;
	
	
	public GH680_Start_ControlM_Runnable(WiFi_Function aWifiFunc, Handler aEventHandler) {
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
			
			// && short-circuits, so a failed functional mode skips both later steps and a failed
			// preview mode skips RTSP. Any failure gives Live_Fail, even after earlier steps have
			// already changed the camera's mode.
			if(setDSCFunctionalMode() && SetDSCRemoteControlMode() && (StartRTSP() == STATUS_PASS) )
			{
				Result = true;
			}
			else
			{
				Result = false;
			}
			
		}
		
		if(Result)
			mEventHandler.sendEmptyMessage(Live_OK);
		else
			mEventHandler.sendEmptyMessage(Live_Fail);
	}
	
	private boolean checkParameters(){
		boolean isReady 	= false;
		if(mWifiFunc != null && mEventHandler != null)
			isReady  = true;
		return isReady;
	}

	/**
	 * Returns the boolean from WiFi_SetDSCFunctionalMode with FUNCTIONAL_MODE_CONTROL_MODE, and an
	 * exception leaves it false; SetDSCRemoteControlMode works the same way with
	 * REMOTE_CONTROL_MODE_PREVIEW_MODE.
	 */
	private boolean setDSCFunctionalMode(){
		if(debug)Log.e(TAG, "setDSCFunctionalMode() start");
		boolean nStatus = false;		
		try {			
			mWifiFunc.WiFi_SetTimeout(timeout);
			nStatus = mWifiFunc.WiFi_SetDSCFunctionalMode(PTPIP_Const.FUNCTIONAL_MODE_CONTROL_MODE);		
		} catch (Exception e) {
			e.printStackTrace();
			if(debug)Log.e(TAG, "Error setDSCFunctionalMode "+e.getClass()+" ,"+e.getMessage());
		} finally {
			mWifiFunc.WiFi_SetTimeout(0);
			if(nStatus ==true) {
				if(debug)Log.e(TAG, "setDSCFunctionalMode(), WiFi_SetDSCFunctionalMode ok");
			}
			else
			{
				if(debug)Log.e(TAG, "setDSCFunctionalMode(), WiFi_SetDSCFunctionalMode exception!!");
			}			
			
			if(debug)Log.e(TAG, "setDSCFunctionalMode() end");		
		}
		return nStatus;
	}
	
	private boolean SetDSCRemoteControlMode(){
		if(debug)Log.e(TAG, "SetDSCRemoteControlMode() start");
		boolean nStatus = false;		
		try {			
			mWifiFunc.WiFi_SetTimeout(timeout);
			nStatus = mWifiFunc.WiFi_SetDSCRemoteControlMode(PTPIP_Const.REMOTE_CONTROL_MODE_PREVIEW_MODE);		
		} catch (Exception e) {
			e.printStackTrace();
			if(debug)Log.e(TAG, "Error SetDSCRemoteControlMode "+e.getClass()+" ,"+e.getMessage());
		} finally {
			mWifiFunc.WiFi_SetTimeout(0);
			if(nStatus ==true) {
				if(debug)Log.e(TAG, "SetDSCRemoteControlMode(), WiFi_SetDSCRemoteControlMode ok");
			}
			else
			{
				if(debug)Log.e(TAG, "SetDSCRemoteControlMode() WiFi_SetDSCRemoteControlMode exception!!");
			}			
			
			if(debug)Log.e(TAG, "SetDSCRemoteControlMode() end");		
		}
		return nStatus;
	}
	
	/**
	 * Unlike the two mode setters, starting RTSP is split into a request and a status check, and
	 * WiFi_StartRTSP_CheckStatus is polled without pause until it gives STATUS_PASS or
	 * STATUS_FAIL.
	 */
	private int StartRTSP(){
		if(debug)Log.e(TAG, "StartRTSP() start");
		int nStatus = STATUS_FAIL;		
		try {			
			mWifiFunc.WiFi_SetTimeout(timeout);
			mWifiFunc.WiFi_StartRTSP();		
			// Any value other than 1 or 2 keeps the loop going; an exception from the check ends
			// it and is returned as STATUS_FAIL.
			while (true){
				nStatus = mWifiFunc.WiFi_StartRTSP_CheckStatus();    //   0x0001 ok ; 0x0002 fail
				if (nStatus == STATUS_PASS) {
					if(debug)Log.e(TAG, "StartRTSP(), WiFi_StartRTSP_CheckStatus ok");
					break;
				} else if (nStatus == STATUS_FAIL) {
					if(debug)Log.e(TAG, "StartRTSP(), WiFi_StartRTSP_CheckStatus exception!!");
					break;
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			if(debug)Log.e(TAG, "Error StartRTSP "+e.getClass()+" ,"+e.getMessage());
			nStatus = STATUS_FAIL;
		} finally {
			mWifiFunc.WiFi_SetTimeout(0);
			if(debug)Log.e(TAG, "StartRTSP() end");		
		}
		return nStatus;
	}
	
}
