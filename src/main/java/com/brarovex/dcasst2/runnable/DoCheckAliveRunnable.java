/*
 * Asks the PTP/IP link whether the camera is still alive and posts the text alive:true or
 * alive:false to the handler under CHECK_ALIVE_RESULT.
 */
package com.brarovex.dcasst2.runnable;

import android.os.Handler;
import android.os.Message;

import com.brarovex.dcasst2.g2f.PTPIPFunction;

public class DoCheckAliveRunnable implements Runnable
{
    private PTPIPFunction mPTPIPFunc;
    private Handler mHandler;
    public static final int CHECK_ALIVE_RESULT = 65000;

    public DoCheckAliveRunnable(PTPIPFunction aPTPIPFunc, Handler aHandler)
    {
        mPTPIPFunc = aPTPIPFunc;
        mHandler = aHandler;
    }

    @Override
    public void run() {
    	checkAliveSample();
    }

    private void checkAliveSample()
    {
        // If the check throws, only the stack trace is printed and no message is sent, so a caller
        // waiting on CHECK_ALIVE_RESULT gets no reply.
        try {
            boolean alive = mPTPIPFunc.WiFiPTPIPCheckAlive();
            String resultString = "alive:" + alive;
            Message msg = mHandler.obtainMessage(CHECK_ALIVE_RESULT, resultString);
            mHandler.sendMessage(msg);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
