/*
 * Reads the camera's maximum zoom step and then its current zoom step through WiFi_Function,
 * posting a text message to the handler after each read. A -1 from either call counts as failure
 * and sends the matching _FAILED code with an error string. The current step is read only after
 * the maximum succeeds, so the handler gets one message when the first read fails and two
 * otherwise.
 */
package com.brarovex.dcasst2.runnable;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.main.Wifi.WiFi_Function.WiFi_Function;

public class DoGetZoomInfoRunnable implements Runnable
{
	private WiFi_Function mWifiFunc;
    private Handler mHandler;
    public static final int GET_MAX_ZOOM_INFO_OK = 65510;
    public static final int GET_STEP_ZOOM_INFO_OK = 65511;
    public static final int GET_MAX_ZOOM_INFO_FAILED = -65510;
    public static final int GET_STEP_ZOOM_INFO_FAILED = -65511;
 
    public DoGetZoomInfoRunnable(WiFi_Function aWifiFunction, Handler aHandler)
    {
            mWifiFunc = aWifiFunction;
            mHandler = aHandler;
    }

    @Override
    public void run()
    {
    	getZoomInfoSample();
    }
 
    private void getZoomInfoSample ()
    {
    	int zoomResult;
    	String resultString;
        //DSC max zoom step & current zoom step
        zoomResult = mWifiFunc.WiFi_GetDSCMaxZoomStep();
        if (zoomResult != -1)
        {
	        resultString = "Max zoom step:" + zoomResult;
	        Message msg = mHandler.obtainMessage();
	        msg.obj = resultString;
	        msg.what = GET_MAX_ZOOM_INFO_OK;
	        mHandler.sendMessage(msg);
	        // Read only after the maximum step has already been posted, so the handler may receive
	        // GET_MAX_ZOOM_INFO_OK followed by a step failure.
	        zoomResult = mWifiFunc.WiFi_GetDSCCurrentZoomStep();
	        if (zoomResult != -1)
	        {
	        	// The second text builds on the first: a maximum of 10 and a current step of 3
	        	// give Max zoom step:10 current zoom step: 3.
	        	resultString += " current zoom step: "+ zoomResult;
	        	// A fresh Message is taken because the first one has already been handed to
	        	// sendMessage.
	        	msg = mHandler.obtainMessage();
		        msg.obj = resultString;
		        msg.what = GET_STEP_ZOOM_INFO_OK;
		        mHandler.sendMessage(msg);
	        } else {
	        	resultString = "WiFi_GetDSCCurrentZoomStep exception!!";
	            Log.e("MainActivity", resultString);
	        	msg = mHandler.obtainMessage();
	        	msg.obj = resultString;
	            msg.what = GET_STEP_ZOOM_INFO_FAILED;
	            mHandler.sendMessage(msg);
	        }
        } else {
        	resultString = "WiFi_GetDSCMaxZoomStep exception!!";
            Log.e("MainActivity", resultString);
        	Message msg = mHandler.obtainMessage();
            msg.obj = resultString;
            msg.what = GET_MAX_ZOOM_INFO_FAILED;
            mHandler.sendMessage(msg);
        }
    }
    
}
