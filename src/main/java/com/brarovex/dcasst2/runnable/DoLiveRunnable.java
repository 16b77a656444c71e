/*
 * Switches the camera link to PTPIP control mode, then starts RTSP reception on the LiveWrapper,
 * and reports LIVE_OK to the handler 400 ms later, or LIVE_FAIL at once if either step throws.
 */
package com.brarovex.dcasst2.runnable;

import android.os.Handler;

import com.brarovex.dcasst2.g2f.LiveWrapper;
import com.brarovex.dcasst2.g2f.PTPIPFunction;

public class DoLiveRunnable implements Runnable {
	public final static int LIVE_OK = 60010;
	public final static int LIVE_FAIL = -60010;

	private LiveWrapper mLive;
	private PTPIPFunction mPTPIPFunc;
	private Handler mHandler;

	public DoLiveRunnable(PTPIPFunction aPTPIPFunc, LiveWrapper aLive,
			Handler aHandler) {
		mLive = aLive;
		mPTPIPFunc = aPTPIPFunc;
		mHandler = aHandler;
	}

	@Override
	public void run() {
		try {
			mPTPIPFunc.WiFiPTPIPControlMode();
			mLive.startRecevingRTSP();

			mHandler.sendEmptyMessageDelayed(LIVE_OK, 400);
		} catch (Exception e) {
			e.printStackTrace();
			mHandler.sendEmptyMessage(LIVE_FAIL);
		}
	}
}
