/*
 * Ends the PTP/IP session and sends END_OK to the handler, or END_FAIL if WiFiPTPIPEnd throws.
 * Unlike DoG2FDenyRunnable, which fetches the shared instance itself, it uses the instance given
 * to its constructor.
 */
package com.brarovex.dcasst2.runnable;

import android.os.Handler;
import android.util.Log;

import com.brarovex.dcasst2.g2f.PTPIPFunction;

//*****************************
//Function : to control DSC End
//*****************************

public class DoG2FEndRunnable implements Runnable
{
    public static final int END_OK = 788;
    public static final int END_FAIL = -788;

    private PTPIPFunction mPTPIPFunc;
    private Handler mHandler;

    public DoG2FEndRunnable(PTPIPFunction aPTPIPFunc, Handler aHandler) {
        mPTPIPFunc = aPTPIPFunc;
        mHandler = aHandler;
    }

    public void run() {
        try {
        	mPTPIPFunc.WiFiPTPIPEnd();
            Log.e("MainActivity", "end ok");
            mHandler.sendEmptyMessage(END_OK);
        } catch (Exception e) {
            e.printStackTrace();
            mHandler.sendEmptyMessage(END_FAIL);
        }
    }
}
