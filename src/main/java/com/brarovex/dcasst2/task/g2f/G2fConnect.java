/*
 * Opens a new PTPIP session with the camera and reports whether the camera side accepted it. run()
 * gets the PTPIPFunction singleton and starts it. It then gives the session the phone's MAC
 * address as friendly name and the ApiManager handler for events, and initialises the access point
 * and then the PTPIP link. The function object is saved into the app helper before the result is
 * reported, so later tasks can reach it even after a refusal. Message 100 means accepted, 101
 * means refused or interrupted, and -101 means any other error.
 */
package com.brarovex.dcasst2.task.g2f;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.brarovex.dacsst2.apicontrol.ApiManager;
import com.brarovex.dcasst2.g2f.PTPIPFunction;

public class G2fConnect implements Runnable {

    private final ApiManager mApiManager;

    private final Handler mHandler;

    private PTPIPFunction mPTPIPFunc;

    private final WifiManager wm;

    public G2fConnect(ApiManager apiManager){
        mApiManager = apiManager;
        mHandler = mApiManager.getHandler();
        wm = (WifiManager)mApiManager.getAppHelper().getSystemService(Context.WIFI_SERVICE);
    }

    @Override
    public void run() {
        if(!checkAbandon()){
            try {
                mPTPIPFunc = PTPIPFunction.getInstance();
                mPTPIPFunc.start();
                mPTPIPFunc.WiFiPTPIPSetFriendlyName(wm.getConnectionInfo().getMacAddress());
                mPTPIPFunc.WiFiPTPIPSetEventHandler(mHandler);
                mPTPIPFunc.WiFiAPInit();

                // A true result is treated as the user allowing the connection; false leads to
                // message 101.
                boolean isPressYes = mPTPIPFunc.WiFiPTPIPInit();
                savePTPITObj();
                if(isPressYes){
                    userAllow();
                }else{
                    userNotAllow();
                }
            } catch (InterruptedException e) {
                userNotAllow();
            } catch (Exception e) {
                e.printStackTrace();
                Message msg = mHandler.obtainMessage(-101);
                mHandler.sendMessage(msg);
            }
        }
    }

    private void savePTPITObj(){
        mApiManager.getAppHelper().setPTPIPFunction(mPTPIPFunc);
    }

    private void userAllow(){
        if(!checkAbandon()){
            Log.e("DscCamera","userAllow");
            Message msg = mHandler.obtainMessage(100);
            mHandler.sendMessage(msg);
        }
    }

    private void userNotAllow(){
        if(!checkAbandon()){
            Log.e("DscCamera","userNotAllow");
            Message msg = mHandler.obtainMessage(101);
            mHandler.sendMessage(msg);
        }
    }

    private boolean checkAbandon(){
        return mApiManager.mConnect.bIsAbandoned;
    }
}
