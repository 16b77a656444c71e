/*
 * Runnable that asks the camera to leave the PTP/IP session and polls until the leave reports
 * success or failure. It then clears the app helper's WiFi_Function and sends message 103. Unlike
 * the other tasks it has no abandon or cancel checks. run sends 103 whatever end's outcome,
 * including when no function was available.
 */
package com.brarovex.dcasst2.task.gh680;

import android.os.Handler;
import android.util.Log;

import com.brarovex.dacsst2.apicontrol.ApiManager;
import com.main.Wifi.WiFi_Function.WiFi_Function;

public class Gh680end implements Runnable{
	private Handler mHandler;	
	private ApiManager mApiManager;	
	private WiFi_Function mWifiFunc;	
	
	public Gh680end(ApiManager apiManager) {		
		this.mApiManager = apiManager;			
		this.mHandler = mApiManager.getHandler();			
		this.mWifiFunc = mApiManager.getAppHelper().getGlobalWiFi_Function();		
	}

	@Override
	public void run() {
		end();
		mApiManager.getAppHelper().setWiFi_Function(null);
		mHandler.sendEmptyMessage(103);
	}
	
	private void end()
	{
		Log.e("BenQCamera", "end start");
		if (mWifiFunc != null) {
			try {
				mWifiFunc.WiFi_SetTimeout(30000);
				
				mWifiFunc.WiFi_PTPIP_Leave(); 
				int nStatus = 0;
				// Both status 1 and 2 stop polling; the outcome is only logged, not returned, and
				// other statuses keep the loop busy.
				do {
					nStatus = mWifiFunc.WiFi_PTPIP_Leave_CheckStatus();
					if (nStatus == 1) {
						Log.e("BenQCamera", "end ok");
						break;
					} else if (nStatus == 2) {
						Log.e("BenQCamera", "end fail");
						break;
					}
				} while (true);
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("BenQCamera", "end error");
			} finally {
				mWifiFunc.WiFi_SetTimeout(0);
				Log.e("BenQCamera", "end end");
			}
		}
	}

}
