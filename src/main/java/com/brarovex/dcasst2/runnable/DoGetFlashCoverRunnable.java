/*
 * Reads the flash cover mode through WiFi_Function and posts a text result to the handler. The
 * text is flashCover: N under GET_FLASH_COVER_OK, or an error string under GET_FLASH_COVER_FAILED
 * when the call returns -1.
 */
package com.brarovex.dcasst2.runnable;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.main.Wifi.WiFi_Function.WiFi_Function;

public class DoGetFlashCoverRunnable implements Runnable
{
	private WiFi_Function mWifiFunc;
    private Handler mHandler;
    public static final int GET_FLASH_COVER_OK = 65440;
    public static final int GET_FLASH_COVER_FAILED = -65440;
   
    public DoGetFlashCoverRunnable(WiFi_Function aWifiFunction, Handler aHandler)
    {
            mWifiFunc = aWifiFunction;
            mHandler = aHandler;
    }
 
    @Override
    public void run()
    {
    	getflashCoverSample();
    }
    
    private void getflashCoverSample ()
    {	
    	int flashCover;
    	String resultString;
    	Message msg = mHandler.obtainMessage();
		//flash cover
	    flashCover = mWifiFunc.WiFi_GetFlashCoverMode();
	    // Only -1 counts as failure, so a mode of 0 still goes out as flashCover: 0.
	    if (flashCover != -1)
	    {
	        resultString = "flashCover: "+ flashCover;
	        msg.what = GET_FLASH_COVER_OK;
	    } else {
	        resultString = "WiFi_GetFlashCoverMode exception!!";
	        Log.e("MainActivity", resultString);
	        msg.what = GET_FLASH_COVER_FAILED;
	    }
	    msg.obj = resultString;
	    mHandler.sendMessage(msg);
    }
}
