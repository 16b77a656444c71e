/*
 * Sends a GPX file from the external storage directory to the camera through
 * WiFiPTPIPGPSSyncSendGPX, then posts WiFi_GPS_SendFromGpxFile_OK, or _FAILED if the send throws,
 * to the handler after MESSAGE_DELAY_TIME.
 */
package com.brarovex.dcasst2.runnable;

import android.os.Handler;
import android.util.Log;

import com.brarovex.dcasst2.common.CommonData;
import com.brarovex.dcasst2.g2f.PTPIPFunction;

public class DoSendGpsFileRunnable implements Runnable{
	public final static int WiFi_GPS_SendFromGpxFile_OK = 33;
	public final static int WiFi_GPS_SendFromGpxFile_FAILED = -33;
	private static final int MESSAGE_DELAY_TIME = 200;
	private PTPIPFunction mPTPIPFunc;
	private Handler mHandler;
	
	public DoSendGpsFileRunnable(PTPIPFunction aPTPIPFunc, Handler aHandler){
		mPTPIPFunc = aPTPIPFunc;
		mHandler = aHandler;
		
	}
	
	@Override
	public void run() {
		syncGPSSample();
	}

    private void syncGPSSample(){
        try {
            // The file name is fixed, so only a file with exactly this name in the root of
            // external storage is sent.
            mPTPIPFunc.WiFiPTPIPGPSSyncSendGPX(CommonData.getExternalSDCardDirectory().getPath(), "gpslog_201308131552.gpx");
			Log.d("MainActivity", "WiFi_GPS_SendFromGpxFile ok");
            mHandler.sendEmptyMessageDelayed(WiFi_GPS_SendFromGpxFile_OK, MESSAGE_DELAY_TIME);
		} catch (Exception e) {
			e.printStackTrace();
            mHandler.sendEmptyMessageDelayed(WiFi_GPS_SendFromGpxFile_FAILED, MESSAGE_DELAY_TIME);
		}
    }
}
