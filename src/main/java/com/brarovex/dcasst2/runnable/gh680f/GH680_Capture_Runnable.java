/*
 * Starts one remote capture on the camera link and reports the outcome to a Handler. run checks
 * that both collaborators are present, then DoCapture sets a 30000 timeout, starts the capture and
 * reads its status until it gets STATUS_PASS or STATUS_FAIL. The timeout goes back to 0
 * afterwards. The handler receives Capture_OK (109) on pass, and Capture_Fail (-109) on a fail
 * status, an exception or a missing collaborator.
 */
package com.brarovex.dcasst2.runnable.gh680f;

import android.os.Handler;
import android.util.Log;

import com.brarovex.dcasst2.common.CommonData;
import com.main.Wifi.WiFi_Function.WiFi_Function;

public class GH680_Capture_Runnable implements Runnable{
	
	static final String TAG = CommonData.TAG;
	static final boolean debug = true;
	
	static final int timeout = 30000;
	
	static final int STATUS_PASS = 1;
	static final int STATUS_FAIL = 2;
	
	/**
	 * Success and failure codes are the same number with opposite sign.
	 */
	public static final int Capture_OK = 109;
	public static final int Capture_Fail = -109;
	
	private WiFi_Function mWifiFunc;
	private Handler mEventHandler;
	
	public GH680_Capture_Runnable(WiFi_Function aWifiFunc,
			Handler aEventHandler) {
		mWifiFunc = aWifiFunc;
		mEventHandler = aEventHandler;
	}

	@Override
	public void run() {
		boolean result = false;
		if (checkParameters()) {
			if(DoCapture() == STATUS_PASS) {
				result = true;
			}
		}
		if(result) {
			mEventHandler.sendEmptyMessage(Capture_OK);
		}else {
			mEventHandler.sendEmptyMessage(Capture_Fail);
		}
	}
	

	private int DoCapture() {
		if (debug)
			Log.e(TAG, "DoCapture() start");
		int result = STATUS_FAIL;
		try {
			mWifiFunc.WiFi_SetTimeout(timeout);
			mWifiFunc.WiFi_RemoteControl_DoCapture(false, false, "Test_capture.jpg");
			// Poll until the camera reports pass or fail
			while ((result = mWifiFunc.WiFi_RemoteCtrl_DoCapture_CheckStatus())
					!= STATUS_PASS) {
				// A status other than 1 or 2 repeats the check at once, with no delay and no count
				// limit.
				if(result == STATUS_FAIL) {
					if (debug) 
						Log.e(TAG, "DoCapture(), WiFi_RemoteControl_DoCapture exception!!");
					break;
				}	
			}
			if (result == STATUS_PASS) 
				Log.e(TAG, "DoCapture(), WiFi_RemoteControl_DoCapture ok");
		} catch (Exception e) {
			e.printStackTrace();
			// An exception from the start call or the status check ends as STATUS_FAIL, so run
			// sends Capture_Fail.
			result = STATUS_FAIL;
			if (debug)
				Log.e(TAG, "Error DoCapture " + e.getClass() + " ,"
						+ e.getMessage());
		} finally {
			// Clearing the timeout in finally resets it whether the capture passed, failed or
			// threw.
			mWifiFunc.WiFi_SetTimeout(0);
			if (debug)
				Log.e(TAG, "DoCapture() end");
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
