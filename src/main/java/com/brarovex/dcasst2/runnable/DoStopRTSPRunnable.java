/*
 * Stops live view in two steps and reports STOP_RSTP_OK or STOP_RSTP_FAIL to the handler.
 */
package com.brarovex.dcasst2.runnable;

import android.os.Handler;
import android.util.Log;

import com.brarovex.dcasst2.g2f.LiveWrapper;
import com.brarovex.dcasst2.g2f.PTPIPFunction;

public class DoStopRTSPRunnable implements Runnable{
	public final static int STOP_RSTP_OK = 799;
	public final static int STOP_RSTP_FAIL = -799;

	private final String TAG = DoStopRTSPRunnable.class.getSimpleName();
	private final Handler mHandler;
	private final PTPIPFunction mPTPIPFunc;
	private final LiveWrapper mLive;
	
	public DoStopRTSPRunnable(PTPIPFunction aPTPIPFunc, LiveWrapper aLive, Handler aHandler){
		mPTPIPFunc = aPTPIPFunc;
		mLive = aLive;
		mHandler = aHandler;
	}
	
	@Override
	public void run() {
		try {
			// Local RTSP reception stops before the camera is told to stop streaming; if this
			// first step throws, WiFiStopRTSP is skipped and only STOP_RSTP_FAIL is sent.
			mLive.stopReceivingRTSP();
			mPTPIPFunc.WiFiStopRTSP();
			Log.e("MainActivity", "stop rstp ok");
			mHandler.sendEmptyMessage(STOP_RSTP_OK);
		} catch (Exception e) {
			e.printStackTrace();
			mHandler.sendEmptyMessage(STOP_RSTP_FAIL);

		}
	}
}
