/*
 * Supplies the camera's maximum zoom step to a Handler, and queries the camera only when no
 * positive value was passed in. A positive constructor value is sent straight back as arg1 of
 * Get_Zoom_Max_OK (107). Otherwise GetZoomMax calls WiFi_GetDSCMaxZoomStep under a 30000 timeout,
 * which is cleared to 0 afterwards. A result of 0 or less, an exception, or a missing collaborator
 * yields Get_Zoom_Max_Fail (-107).
 */
package com.brarovex.dcasst2.runnable.gh680f;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.brarovex.dcasst2.common.CommonData;
import com.main.Wifi.WiFi_Function.WiFi_Function;

public class GH680_Get_Zoom_Max_Runnable implements Runnable {

	static final String TAG = CommonData.TAG;
	static final boolean debug = true;

	static final int timeout = 30000;

	static final int STATUS_PASS = 1;
	static final int STATUS_FAIL = 2;

	public static final int Get_Zoom_Max_OK = 107;
	public static final int Get_Zoom_Max_Fail = -107;

	private WiFi_Function mWifiFunc;
	private Handler mEventHandler;
	/**
	 * The previously known maximum. A value of 0 or less means it is unknown and forces a camera
	 * query.
	 */
	private int mZoomMax;

	public GH680_Get_Zoom_Max_Runnable(WiFi_Function aWifiFunc,
			Handler aEventHandler, int aZoomMax) {
		mWifiFunc = aWifiFunc;
		mEventHandler = aEventHandler;
		mZoomMax = aZoomMax;
	}

	@Override
	public void run() {
		boolean result = false;
		int zoomMax = -1;
		// For example, aZoomMax 12 sends arg1 = 12 with no Wi-Fi call, while aZoomMax 0 with a
		// camera answer of 10 sends arg1 = 10.
		if (mZoomMax <= 0) {
			if (checkParameters()) {
				if ((zoomMax = GetZoomMax()) > 0) { // WiFi_GetDSCMaxZoomStep()
					result = true;
				}
			}

			if (result) {
				Message msg = mEventHandler.obtainMessage(Get_Zoom_Max_OK);
				msg.arg1 = zoomMax;
				mEventHandler.sendMessage(msg);
			} else {
				mEventHandler.sendEmptyMessage(Get_Zoom_Max_Fail);
			}
		} else {
			Log.e(TAG, "GetZoomMax() use old zoomMax: " + mZoomMax);
			
			Message msg = mEventHandler.obtainMessage(Get_Zoom_Max_OK);
			msg.arg1 = mZoomMax;
			mEventHandler.sendMessage(msg);
		}
	}

	private int GetZoomMax() {
		if (debug)
			Log.e(TAG, "GetZoomMax() start");
		// Starts at 0, so a thrown call returns a value that fails the > 0 test in run.
		int max = 0;
		try {
			mWifiFunc.WiFi_SetTimeout(timeout);
			max = mWifiFunc.WiFi_GetDSCMaxZoomStep();
		} catch (Exception e) {
			e.printStackTrace();
			if (debug)
				Log.e(TAG, "Error GetZoomMax " + e.getClass() + " ,"
						+ e.getMessage());
		} finally {
			mWifiFunc.WiFi_SetTimeout(0);
			if (debug)
				Log.e(TAG, "GetZoomMax(), max= " + max);
			if (debug)
				Log.e(TAG, "GetZoomMax() end");
		}

		return max;
	}

	private boolean checkParameters() {
		boolean result = false;
		if ((mWifiFunc != null) && (mEventHandler != null)) {
			result = true;
		}
		return result;
	}

}
