/*
 * Calls WiFi_ReleaseS1 on a worker thread and only logs whether it succeeded; unlike the S1 init
 * runnable, it posts nothing to a handler.
 */
package com.brarovex.dcasst2.runnable;

import android.util.Log;

import com.main.Wifi.WiFi_Function.WiFi_Function;

public class DoReleaseS1Runnable implements Runnable{
    private WiFi_Function mWifiFunc;
    
    public DoReleaseS1Runnable(WiFi_Function aWifiFunction){
        mWifiFunc = aWifiFunction;
        
    }
    
	@Override
    public void run() {
        boolean success;
        success = mWifiFunc.WiFi_ReleaseS1();
        if (success) {
            Log.i("MainActivity", "WiFi_ReleaseS1 SUCCESS!!");
        } else {
            Log.i("MainActivity", "WiFi_ReleaseS1 exception!!");
        }
    }

}
