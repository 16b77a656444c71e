/*
 * Ends the shared PTPIP session, clears it from the app helper and sends message 103, with no
 * abandon or cancel check.
 */
package com.brarovex.dcasst2.task.g2f;

import android.os.Handler;
import android.util.Log;

import com.brarovex.dacsst2.apicontrol.ApiManager;
import com.brarovex.dcasst2.g2f.PTPIPFunction;

public class G2fEnd implements Runnable {

    private ApiManager mApiManager;

    private Handler mHandler;

    private PTPIPFunction mPTPIPFunc;

    public G2fEnd(ApiManager apiManager){
        mApiManager = apiManager;
        mHandler = mApiManager.getHandler();
        mPTPIPFunc = mApiManager.getAppHelper().getGlobalPTPIPFunction();
    }

    @Override
    public void run() {
        end();
        // The session is cleared even when WiFiPTPIPEnd threw or no session existed, so later
        // tasks see null. Message 103 is sent in every case.
        mApiManager.getAppHelper().setPTPIPFunction(null);
        mHandler.sendEmptyMessage(103);
    }

    private void end(){
        if(mPTPIPFunc != null){
            try {
                Log.e("DscCamera","end");
                mPTPIPFunc.WiFiPTPIPEnd();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
