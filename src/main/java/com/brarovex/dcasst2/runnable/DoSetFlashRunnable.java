/*
 * Sets the camera flash mode from a caller-side index and reports SetFlashOK or SetFlashFail to
 * the handler.
 */
package com.brarovex.dcasst2.runnable;

import android.os.Handler;

import com.brarovex.dcasst2.g2f.PTPIPFunction;

public class DoSetFlashRunnable implements Runnable {
	public final static int SetFlashOK = 796;
	public final static int SetFlashFail = -796;

	PTPIPFunction mPTPIPFunc;
	Handler mHandler;
	int mFlashMode;

	public DoSetFlashRunnable(PTPIPFunction aPTPIPFunc, Handler aHandler,
			int aFlashMode) {
		mPTPIPFunc = aPTPIPFunc;
		mHandler = aHandler;
		mFlashMode = aFlashMode;

	}

	@Override
	public void run() {
		try {
			// Index 0 maps to camera value 3, while 1 and 2 pass through unchanged; any other
			// index sends nothing to the camera but still posts SetFlashOK.
			switch (mFlashMode) {
			case 0:
				mPTPIPFunc.WiFiSetFlashMode(3);
				break;
			case 1:
				mPTPIPFunc.WiFiSetFlashMode(1);
				break;
			case 2:
				mPTPIPFunc.WiFiSetFlashMode(2);
				break;
			}

			mHandler.sendEmptyMessage(SetFlashOK);
		} catch (Exception e) {
			e.printStackTrace();
			mHandler.sendEmptyMessage(SetFlashFail);
		}
	}
}
