/*
 * Triggers a capture over PTP/IP by calling WiFiPTPIPInitiateS1 and then WiFiPTPIPInitiateCapture.
 * It reports CAPTURE_OK to the handler, or CAPTURE_FAILED if either call throws.
 */
package com.brarovex.dcasst2.runnable;

import android.os.Handler;
import android.os.Message;

import com.brarovex.dcasst2.g2f.PTPIPFunction;

public class DoCaptureRunnable implements Runnable
{
	/**
	 * The failure code is the negative of the success code, the same pairing the other runnables
	 * use, such as 788 and -788.
	 */
	public static final int CAPTURE_OK = 25;
	public static final int CAPTURE_FAILED = -25;

	private static final int WiFi_RemoteCtrl_DoCapture_CheckStatus_OK = 1;
	private static final int WiFi_RemoteCtrl_DoCapture_CheckStatus_EXCEPTION = 2;
	private static final int WiFi_RemoteCtrl_DoCapture_CheckStatus_MEM_FULL = 3;
    private static final int MESSAGE_DELAY_TIME = 500;
    PTPIPFunction mPTPIPFunc = null;
	Handler mHandler = null;
	
	public DoCaptureRunnable (PTPIPFunction aPTPIPFunc, Handler aHandler) {
        mPTPIPFunc = aPTPIPFunc;
        mHandler = aHandler;
    }
	
	public void run() {
		try {
            // If the first call throws, the capture call is never made and only CAPTURE_FAILED is
            // sent.
            mPTPIPFunc.WiFiPTPIPInitiateS1();
            mPTPIPFunc.WiFiPTPIPInitiateCapture();
            Message msg = mHandler.obtainMessage(CAPTURE_OK);
            mHandler.sendMessage(msg);
        } catch (Exception e) {
            e.printStackTrace();
            Message msg = mHandler.obtainMessage(CAPTURE_FAILED);
            mHandler.sendMessage(msg);
        }
	}
	
	private void DoCaptureSample()
    {
    }

}
