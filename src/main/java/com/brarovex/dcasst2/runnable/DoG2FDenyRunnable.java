/*
 * Ends the PTP/IP session on the shared PTPIPFunction instance and sends OK to the handler, or
 * FAIL if WiFiPTPIPEnd throws.
 */
package com.brarovex.dcasst2.runnable;

import android.os.Handler;

import com.brarovex.dcasst2.g2f.PTPIPFunction;

public class DoG2FDenyRunnable implements Runnable
{   
	public static final int OK = 780;
	public static final int FAIL = -780;

	private PTPIPFunction mPTPIPFunc;
    private Handler mHandler;
    
    public DoG2FDenyRunnable (Handler aHandler) { 
        mHandler = aHandler;
    }	

	public void run() {
		mPTPIPFunc = PTPIPFunction.getInstance();
		try {
			mPTPIPFunc.WiFiPTPIPEnd();
			mHandler.sendEmptyMessage(OK);
		} catch (Exception e) {
            e.printStackTrace();
			mHandler.sendEmptyMessage(FAIL);
        }
	}
}
