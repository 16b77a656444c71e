/*
 * Opens the PTP/IP session. It starts the shared PTPIPFunction, names this device by its Wi-Fi MAC
 * address, routes events to the handler, and then runs access-point and PTP/IP setup in that
 * order. The handler gets CONNECT_DONE carrying the instance, with arg1 set to 1 when
 * WiFiPTPIPInit returns true and 2 otherwise, or CONNECT_FAIL if any step throws.
 */
package com.brarovex.dcasst2.runnable;

import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.brarovex.dcasst2.g2f.PTPIPFunction;

public class DoConnectDscRunnable implements Runnable
{
	private PTPIPFunction mPTPIPFunc;
	private final WifiManager mWifiManager;
	private final Handler mHandler;
	private Handler mVQHandler;
    public static final int CONNECT_DONE = 60000;
    public static final int CONNECT_FAIL = -60000;

	public DoConnectDscRunnable (PTPIPFunction aPTPIPFunc, Handler aHandler, WifiManager aWifiManager) {
        mPTPIPFunc = aPTPIPFunc;
        mHandler = aHandler;
        mWifiManager = aWifiManager;
    }
	
	public void run() {
		try {
            // The instance given to the constructor is replaced here, so the message always
            // carries the shared one.
            mPTPIPFunc = PTPIPFunction.getInstance();
            mPTPIPFunc.start();
            mPTPIPFunc.WiFiPTPIPSetFriendlyName(mWifiManager.getConnectionInfo().getMacAddress());
            mPTPIPFunc.WiFiPTPIPSetEventHandler(mHandler);
            mPTPIPFunc.WiFiAPInit();
            boolean isPressYes = mPTPIPFunc.WiFiPTPIPInit();
            Message msg = mHandler.obtainMessage(CONNECT_DONE, mPTPIPFunc);
            msg.arg1 = isPressYes ? 1 : 2;
            Log.e("jasonbubu", "connect responce: " + msg.arg1);
            mHandler.sendMessage(msg);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("jasonbubu", "connect fail!");
            Message msg = mHandler.obtainMessage(CONNECT_FAIL);
            mHandler.sendMessage(msg);
        }
		
	}

}
