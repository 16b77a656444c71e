/*
 * Asks the camera link to leave its PTP/IP session and reports the outcome to a Handler.
 * closeSession sets a 30000 timeout and calls WiFi_PTPIP_Leave. It then reads the leave status
 * until it gets STATUS_PASS or STATUS_FAIL, and clears the timeout to 0 in finally. run sends
 * End_OK (103) only on pass. A missing collaborator, a fail status or an exception all send
 * End_Fail (-103).
 */
package com.brarovex.dcasst2.runnable.gh680f;

import android.os.Handler;
import android.util.Log;

import com.brarovex.dcasst2.common.CommonData;
import com.main.Wifi.WiFi_Function.WiFi_Function;

public class GH680_End_Runnable implements Runnable {

	
	static final String TAG = CommonData.TAG;
	static final boolean debug = true;
	
	static final int timeout = 30000;
	
	static final int STATUS_PASS = 1;
	static final int STATUS_FAIL = 2;
	
	public static final int End_OK = 103;
	public static final int End_Fail = -103;
	
	private WiFi_Function mWifiFunc;
	private Handler mEventHandler;
	
	public GH680_End_Runnable(WiFi_Function aWifiFunc, Handler aEventHandler) {
		mWifiFunc = aWifiFunc;
		mEventHandler = aEventHandler;
	}
	
	
	@Override
	public void run() {
		boolean result = false;
		
		if (checkParameters()) {
			if (closeSession() == STATUS_PASS) { // PTPIP_Leave()
				result = true;
			}
		}
		
		if (result) {
			mEventHandler.sendEmptyMessage(End_OK);
		} else {
			mEventHandler.sendEmptyMessage(End_Fail);
		}
	}

	private int closeSession() {
		if (debug)
			Log.e(TAG, "closeSession() start");
		int result = STATUS_FAIL;
		try {
			mWifiFunc.WiFi_SetTimeout(timeout);
			mWifiFunc.WiFi_PTPIP_Leave();
			// Poll until the camera reports pass or fail
			while ((result = mWifiFunc.WiFi_PTPIP_Leave_CheckStatus()) != STATUS_PASS) {
				// Statuses other than 1 and 2 are read again at once, with no delay and no limit.
				if (result == STATUS_FAIL) {
					if (debug)
						Log.e(TAG, "closeSession(), WiFi_PTPIP_Leave exception!!");
					break;
				}
			}
			if (result == STATUS_PASS)
				Log.e(TAG, "closeSession(), WiFi_PTPIP_Leave ok");
		} catch (Exception e) {
			e.printStackTrace();
			// An exception from the leave call or the status check becomes STATUS_FAIL, so run
			// reports End_Fail.
			result = STATUS_FAIL;
			if (debug)
				Log.e(TAG, "Error closeSession " + e.getClass() + " ,"
						+ e.getMessage());
		} finally {
			// The timeout is reset on every exit path, including an exception.
			mWifiFunc.WiFi_SetTimeout(0);
			if (debug)
				Log.e(TAG, "closeSession() end");
		}

		return result;		
	}

	
	private boolean checkParameters() {
		boolean result = false;
		
		if ((mWifiFunc != null) && (mEventHandler != null)) {
			result = true;
		}
		
		return result;
	}
}
