/*
 * Connects to a camera over Wi-Fi in two stages on a background thread and reports the outcome to
 * mEventHandler. run() first validates the current WifiInfo and the injected collaborators, then
 * configures mWifiFunc and waits for the access-point stage, then starts the PTPIP stage and waits
 * for it. The && chain stops at the first stage that does not pass. Each stage sets the timeout on
 * mWifiFunc before it starts and resets it to 0 afterwards, so the stages must run in this order
 * on the same WiFi_Function. Each run sends exactly one of Connect_OK or Connect_Fail.
 */
package com.brarovex.dcasst2.runnable.gh680f;

import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.util.Log;

import com.brarovex.dcasst2.common.CommonData;
import com.main.Wifi.WiFi_Function.WiFi_Function;

public class Gh680_Connect_Runnable implements Runnable {

	static final String TAG = CommonData.TAG;

	/**
	 * Value passed to WiFi_SetTimeout before each stage starts; each finally block sets it back to
	 * 0.
	 */
	final static int timeout = 30000;
	final static boolean debug = true;

	/**
	 * Return codes of the CheckStatus polls. Any other value, including the initial 0, counts as
	 * still in progress and keeps the loop polling.
	 */
	final static int STATUS_PASS = 1;
	final static int STATUS_FAIL = 2;

	/**
	 * What values messages to mEventHandler carry: Connect_OK when all three checks pass, and
	 * Connect_Fail otherwise, including when checkParameters rejects the SSID.
	 */
	public final static int Connect_OK = 101;	
	public final static int Connect_Fail = -101;	

	private Handler mEventHandler;
	private Handler mVQHandler;

	private WiFi_Function mWifiFunc;
	private WifiManager wm;

	public Gh680_Connect_Runnable(WiFi_Function aWiFi_Function, WifiManager aWifiManager, Handler aEventHandler, Handler aVQHandler){
		mWifiFunc = aWiFi_Function;
		wm = aWifiManager;
		mEventHandler = aEventHandler;
		mVQHandler = aVQHandler;
	}

	@Override
	public void run() {
		boolean bHasConnected = false;

		WifiInfo wi = wm.getConnectionInfo();

		// Short-circuit order matters here: InitAP never runs when the parameters are invalid, and
		// InitPTPIP runs only after InitAP returned STATUS_PASS.
		if ((checkParameters(wi) == true) &&
				(InitAP(wi) == STATUS_PASS) &&
				(InitPTPIP() == STATUS_PASS)) {
			bHasConnected = true;
		}

		if (bHasConnected){
			mEventHandler.sendEmptyMessage(Connect_OK);
		}else{
			mEventHandler.sendEmptyMessage(Connect_Fail);
		}
	}

	/**
	 * Gives mWifiFunc the camera address, the SSID and MAC taken from wi, a fixed port and GUID
	 * bytes, and the handler message codes. It then starts the AP stage and polls until that stage
	 * reports pass or fail, returning STATUS_PASS or STATUS_FAIL.
	 */
	private int InitAP(WifiInfo wi){
		if(debug) Log.e(TAG, "InitAP() start");
		int iCurrentStatus = 0;
		try {
			mWifiFunc.SetWifiManager(wm);
			mWifiFunc.SetDscIP(CommonData.DSC_IP);
			mWifiFunc.SetDscSsid(wi.getSSID());
			mWifiFunc.SetDscPort(15740);
			mWifiFunc.SetAndroidGuId(new byte[]{-29, 29, -13, -59, -105, -38, -83, 121, -105, -38, -83, 121, -105, -38,
					-83, 121});
			mWifiFunc.SetAndroidName(wi.getMacAddress());
			mWifiFunc.setBrowseOnlyJPG(true);

			mWifiFunc.WiFi_SetHandler(mVQHandler,
					1001, 
					1002, 
					1003, 
					1004, 
					1005, 
					1006, 
					1007, 
					1008);
			mWifiFunc.WiFi_SetTimeout(timeout);
			mWifiFunc.WiFi_AP_Init();
			// poll until the connection either passes or fails
			while(true){
				iCurrentStatus = mWifiFunc.WiFi_AP_Connect_CheckStatus();
				if(iCurrentStatus == STATUS_PASS){
					if(debug) Log.e(TAG,"InitAP(), WiFi_AP_Connect_CheckStatus ok");
					break;
				}
				else if(iCurrentStatus == STATUS_FAIL){
					if(debug) Log.e(TAG,"InitAP(), WiFi_AP_Connect_CheckStatus exception!!");
					break;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "Error InitAP " + e.getClass() + " ," + e.getMessage());
			// An exception anywhere, setup included, becomes STATUS_FAIL, so run() sends
			// Connect_Fail.
			iCurrentStatus = STATUS_FAIL;
		}
		finally{
			// Runs on both paths so the stage timeout does not carry over into later calls on
			// mWifiFunc.
			mWifiFunc.WiFi_SetTimeout(0);
			if(debug) Log.e(TAG, "InitAP() end");
		}

		return iCurrentStatus;
	}

	/**
	 * Uses the same poll-until-pass-or-fail pattern as InitAP, for the PTPIP stage. It relies on
	 * InitAP having configured mWifiFunc first.
	 */
	private int InitPTPIP(){
		if(debug) Log.e(TAG, "InitPTPIP() start");
		int iCurrentStatus = 0;
		try {
			mWifiFunc.WiFi_SetTimeout(timeout);
			mWifiFunc.WiFi_PTPIP_Init();
			while(true){
				iCurrentStatus = mWifiFunc.WiFi_PTPIP_Connect_CheckStatus();
				if(iCurrentStatus == STATUS_PASS){
					if(debug) Log.e(TAG,"InitPTPIP(), WiFi_PTPIP_Connect_CheckStatus ok");
					break;
				}
				else if(iCurrentStatus == STATUS_FAIL){
					if(debug) Log.e(TAG,"InitPTPIP(),WiFi_PTPIP_Connect_CheckStatus exception!!");
					break;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "Error InitPTPIP " + e.getClass() + " ," + e.getMessage());
			iCurrentStatus = STATUS_FAIL;
		}
		finally{
			mWifiFunc.WiFi_SetTimeout(0);
			if(debug) Log.e(TAG, "InitPTPIP() end");
		}

		return iCurrentStatus;
	}

	/**
	 * Passes only when the SSID contains "rtwap_default" (the platform quotes it) or "BenQ_", and mWifiFunc, wm and
	 * mEventHandler are all non-null.
	 */
	private boolean checkParameters(WifiInfo wi){
		boolean result = false;
		if(wi != null && wi.getSSID() != null){
			if( (wi.getSSID().contains("rtwap_default") || wi.getSSID().contains("BenQ_"))){
				if(mWifiFunc != null){
					if(wm != null){
						if(mEventHandler != null){
							result = true;
						}
					}
				}
			}
		}

		return result;
	}

}
