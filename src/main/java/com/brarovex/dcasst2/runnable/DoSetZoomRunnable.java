/*
 * Applies one zoom step: looks up the focal value at mCurrentZoomStep in the supplied list, sends
 * it with WiFiSetFocalValue, and posts SetZoomOK, or SetZoomFail if the lookup or the call throws.
 */
package com.brarovex.dcasst2.runnable;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.brarovex.dcasst2.g2f.PTPIPFunction;

import java.util.ArrayList;

public class DoSetZoomRunnable implements Runnable{
	public final static int SetZoomOK = 797;
	public final static int SetZoomFail = -797;

	private final String TAG = DoSetZoomRunnable.class.getSimpleName();
	PTPIPFunction mPTPIPFunc;
	Handler mHandler;
	ArrayList<Integer> mFocalValueList;
	int mCurrentZoomStep;
	int mZoomStartStep;
	
	public DoSetZoomRunnable(PTPIPFunction aPTPIPFunc, Handler aHandler,
			ArrayList<Integer> aFocalValueList, int aCurrentZoomStep, int aZoomStartStep){
		mPTPIPFunc = aPTPIPFunc;
		mHandler = aHandler;
		mFocalValueList = aFocalValueList;
		mCurrentZoomStep = aCurrentZoomStep;
		mZoomStartStep = aZoomStartStep;
	}

	@Override
	public void run() {
		try {
			// mCurrentZoomStep indexes the list directly, so it must lie in 0..size-1; e.g. step 2
			// of [35, 50, 70] sends 70, while a step out of range throws and ends in SetZoomFail.
			int focalValue = mFocalValueList.get(mCurrentZoomStep);

			Log.e(TAG, "mCurrentZoomStep = " + mCurrentZoomStep
					+ " ,focalValue = " + focalValue);
			mPTPIPFunc.WiFiSetFocalValue(focalValue);

			Message msg = mHandler.obtainMessage(SetZoomOK);
			mHandler.sendMessage(msg);

		} catch (Exception e) {
			e.printStackTrace();
			mHandler.sendEmptyMessage(SetZoomFail);
		}
	}
}
