/*
 * Holds a zoom value set through setZoom, next to a PTPIP link and a handler; run has an empty
 * body.
 */
package com.brarovex.dcasst2.runnable;

import android.os.Handler;

import com.brarovex.dcasst2.g2f.PTPIPFunction;

public class DoZoomRunnable implements Runnable {
	int mZoom = 0;
	private PTPIPFunction mPTPIPFunc;
	private Handler mHandler;

	public DoZoomRunnable(PTPIPFunction aPTPIPFunc, Handler aHandler) {
		mPTPIPFunc = aPTPIPFunc;
		mHandler = aHandler;
	}

	public void setZoom(int aZoom) {
		mZoom = aZoom;
	}

	@Override
	public void run() {
	}

}
