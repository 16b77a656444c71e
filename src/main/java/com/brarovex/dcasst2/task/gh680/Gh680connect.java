/*
 * Runnable that builds a new WiFi_Function, connects it to the camera's access point and then
 * opens the PTP/IP session, polling each step until it reports success or failure. Only when both
 * steps return 1 is the function handed to the app helper and message 99 sent; otherwise -109 is
 * sent. The abandon flag on mApiManager.mConnect is checked before and after the work. An
 * abandoned task neither stores the function nor sends a message.
 */
package com.brarovex.dcasst2.task.gh680;

import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.util.Log;

import com.brarovex.dacsst2.apicontrol.ApiManager;
import com.brarovex.dcasst2.common.CommonData;
import com.main.Wifi.WiFi_Function.WiFi_Function;

public class Gh680connect implements Runnable {
	private Handler mHandler;	
	private ApiManager mApiManager;	
	private WiFi_Function mWifiFunc;
	private WifiInfo wi;	
	private WifiManager wm;
	
	public Gh680connect(ApiManager apiManager) {
		this.mApiManager = apiManager;			
		this.mHandler = mApiManager.getHandler();			
		// The SSID and MAC address are taken from the connection info read here, at construction,
		// not from the connection at the time run executes.
		this.wm = (WifiManager)mApiManager.getAppHelper().getSystemService("wifi");
		this.wi = wm.getConnectionInfo();			
		this.mWifiFunc = new WiFi_Function();	
	}	


	@Override	
	public void run() {	
		if( checkAbandon() )	
			return;	
			
		boolean result = false;

		// PTP/IP is only initialised once the access point connection succeeded
		if( InitAP(wi) == 1 && InitPTPIP() == 1 )	
			result = true;	
		
		if( checkAbandon() )	
			return;	
			
		if( result ){	
			// The connected function is published through the app helper only after both steps
			// succeeded, so a failed attempt leaves the stored function untouched.
			mApiManager.getAppHelper().setWiFi_Function(mWifiFunc);
			mHandler.sendEmptyMessage(99);	
		}else{	
			mHandler.sendEmptyMessage(-109);	
		}	
	}	
	
	/**
	 * Returns 1 on success and 2 on failure or exception; the early return inside the loop still
	 * runs the finally block, so the timeout is reset in every case.
	 */
	private int InitAP(WifiInfo wi) {
		Log.e("BenQCamera", "InitAP() start");

		int nStatus = 0;
		try {
			mWifiFunc.SetWifiManager(wm);
			mWifiFunc.SetDscIP(CommonData.DSC_IP);
			// The camera SSID is the network the phone is currently joined to.
			mWifiFunc.SetDscSsid(wi.getSSID());
			mWifiFunc.SetDscPort(15740);
			byte[] androidGuid = { (byte) 0xe3, 0x1d, (byte) 0xf3, (byte) 0xc5, (byte) 0x97, (byte) 0xda, (byte) 0xad, 0x79,
					(byte) 0x97, (byte) 0xda, (byte) 0xad, 0x79, (byte) 0x97, (byte) 0xda, (byte) 0xad, 0x79 };
			mWifiFunc.SetAndroidGuId(androidGuid);
			// The MAC address from the connection info serves as the Android name.
			mWifiFunc.SetAndroidName(wi.getMacAddress());
			mWifiFunc.setBrowseOnlyJPG(true);

			// message ids reported through mHandler for wifi events
			mWifiFunc.WiFi_SetHandler(mHandler, 1001, 1002, 1003, 1004, 1005, 1006, 1007, 1008);

			mWifiFunc.WiFi_SetTimeout(30000);
			mWifiFunc.WiFi_AP_Init();

			// Polls with no delay; any status other than 1 or 2 keeps the loop going, so the
			// thread blocks until the library reports an outcome.
			do {
				nStatus = mWifiFunc.WiFi_AP_Connect_CheckStatus();
				if (nStatus == 1) {
					Log.e("BenQCamera", "InitAP() ok");
					return nStatus;
				} else if (nStatus == 2) {
					Log.e("BenQCamera", "InitAP() fail");
					break;
				}
			} while (true);
		} catch (Exception e1) {
			e1.printStackTrace();
			Log.e("BenQCamera", "InitAP() error " + e1.getMessage());
			nStatus = 2;
		} finally {
			mWifiFunc.WiFi_SetTimeout(0);
			Log.e("BenQCamera", "InitAP() end");
		}
		return nStatus;
	}

	/**
	 * Same contract as InitAP: 1 on success, 2 on failure or exception, with the timeout reset in
	 * finally.
	 */
	private int InitPTPIP() {
		Log.e(CommonData.TAG, "InitPTPIP() start");

		int nStatus = 0;

		try {
			mWifiFunc.WiFi_SetTimeout(30000);
			mWifiFunc.WiFi_PTPIP_Init();
			do {
				nStatus = mWifiFunc.WiFi_PTPIP_Connect_CheckStatus();
				if (nStatus == 1) {
					Log.e(CommonData.TAG, "InitPTPIP() ok");
					return nStatus;
				} else if (nStatus == 2) {
					Log.e(CommonData.TAG, "InitPTPIP() fail");
					break;
				}
			} while (true);
		} catch (Exception e1) {
			e1.printStackTrace();
			Log.e(CommonData.TAG, "InitPTPIP error " + e1.getMessage());
			nStatus = 2;
		} finally {
			mWifiFunc.WiFi_SetTimeout(0);
			Log.e(CommonData.TAG, "InitPTPIP() end");
		}
		return nStatus;
	}
	
	private boolean checkAbandon(){	
		return mApiManager.mConnect.bIsAbandoned;	
	}

}
