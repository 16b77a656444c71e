/*
 * Reads two flash settings from the camera over Wi-Fi, the cover mode first and then the flash
 * mode, and returns both in one Handler message. Each getter sets a 30000 timeout, makes one call,
 * clears the timeout to 0 in finally, and yields -1 if the call throws. run asks for the flash
 * mode only after the cover mode came back as something other than -1. If either value is -1, run
 * sends GetFlashInfo_Fail (-105). On success GetFlashInfo_OK (105) carries the cover in arg1 and
 * the mode in arg2.
 */
package com.brarovex.dcasst2.runnable.gh680f;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.brarovex.dcasst2.common.CommonData;
import com.main.Wifi.WiFi_Function.WiFi_Function;

public class GH680_Get_Flash_Info_Runnable implements Runnable{
	static final String TAG = CommonData.TAG;
	static final boolean debug = true;

	static final int timeout = 30000;

	static final int STATUS_PASS = 1;
	static final int STATUS_FAIL = 2;

	public static final int GetFlashInfo_OK = 105;
	public static final int GetFlashInfo_Fail = -105;

	private WiFi_Function mWifiFunc;
	private Handler mEventHandler;

	public GH680_Get_Flash_Info_Runnable(WiFi_Function aWifiFunc,
			Handler aEventHandler) {
		mWifiFunc = aWifiFunc;
		mEventHandler = aEventHandler;
	}

	@Override
	public void run() {
		boolean result = false;
		// -1 means "not read", so a device value of -1 is also treated as failure.
		int flashCover = -1;
		int flashMode = -1;
		if (checkParameters()) {	
			flashCover = GetFlashCoverMode(); // WiFi_GetFlashCoverMode()
			if (flashCover != -1) {
				// Skipped when the cover read failed, so a single failure costs only one Wi-Fi
				// call.
				flashMode = GetDSCFlashMode(); // WiFi_GetDSCFlashMode()
				if (flashMode != -1) {
					result = true;
				}
			}
		}
		
		if (result) {
			Message msg = mEventHandler.obtainMessage(GetFlashInfo_OK);
			// For example, a cover of 0 and a mode of 2 arrive as arg1 = 0 and arg2 = 2.
			msg.arg1 = flashCover;
			msg.arg2 = flashMode;
			mEventHandler.sendMessage(msg);
		} else {
			mEventHandler.sendEmptyMessage(GetFlashInfo_Fail);
		}
	}
	

	private int GetFlashCoverMode() {
		if (debug)
			Log.e(TAG, "GetFlashCoverMode() start");
		// Stays -1 if WiFi_GetFlashCoverMode throws, which run treats as failure.
		int flashCover = -1;
		try {
			mWifiFunc.WiFi_SetTimeout(timeout);
			flashCover = mWifiFunc.WiFi_GetFlashCoverMode();
		} catch (Exception e) {
			e.printStackTrace();
			if (debug)
				Log.e(TAG, "Error GetFlashCoverMode " + e.getClass() + " ,"
						+ e.getMessage());
		} finally {
			mWifiFunc.WiFi_SetTimeout(0);
			if (debug)
				Log.e(TAG, "GetFlashCoverMode(), flashCover = " + flashCover);
			if (debug)
				Log.e(TAG, "GetFlashCoverMode() end");
		}

		return flashCover;
	}
	
	private int GetDSCFlashMode() {
		if (debug)
			Log.e(TAG, "GetDSCFlashMode() start");
		// Stays -1 if the call throws, and run then sends GetFlashInfo_Fail.
		int flashMode = -1;
		try {
			mWifiFunc.WiFi_SetTimeout(timeout);
			flashMode = mWifiFunc.WiFi_GetDSCFlashMode();
		} catch (Exception e) {
			e.printStackTrace();
			if (debug)
				Log.e(TAG, "Error GetDSCFlashMode " + e.getClass() + " ,"
						+ e.getMessage());
		} finally {
			mWifiFunc.WiFi_SetTimeout(0);
			if (debug)
				Log.e(TAG, "GetDSCFlashMode(), flashMode = " + flashMode);
			if (debug)
				Log.e(TAG, "GetDSCFlashMode() end");
		}

		return flashMode;
	}

	private boolean checkParameters() {
		boolean result = false;
		if ((mWifiFunc != null) && (mEventHandler != null)) {
			result = true;
		}
		return result;
	}

	

}
