/*
 * Switches the shared PTPIP session into control mode and reports the result to the ApiManager
 * handler as message 118 or -118. It does nothing if the block-camera request was abandoned or if
 * this instance is no longer the one registered in mBlockCamera.mObjToCancel. It sends nothing if
 * abandonment happens while the call runs.
 */
package com.brarovex.dcasst2.task.g2f;

import android.os.Handler;

import com.brarovex.dacsst2.apicontrol.ApiManager;
import com.brarovex.dcasst2.g2f.PTPIPFunction;

public class G2fBlockCamera implements Runnable {

    private final ApiManager mApiManager;

    private final Handler mHandler;

    private final PTPIPFunction mPTPIPFunc;

    public G2fBlockCamera(ApiManager apiManager){
        mApiManager = apiManager;
        mHandler = mApiManager.getHandler();
        mPTPIPFunc = mApiManager.getAppHelper().getGlobalPTPIPFunction();
    }

    @Override
    public void run() {
        if(!checkAbandon() && !checkIsCanceled()){
            boolean result = false;
            result = setControlmode();

            if(!checkAbandon()){
                if(result){
                    mHandler.sendEmptyMessage(118);
                }else{
                    mHandler.sendEmptyMessage(-118);
                }
            }
        }
    }

    private boolean setControlmode() {
        boolean result = false;
        // With no shared session the result stays false, so -118 is sent.
        if(mPTPIPFunc != null){
            try {
                mPTPIPFunc.WiFiPTPIPControlMode();
                result = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Counts as canceled unless mObjToCancel equals this object's toString(); a null mObjToCancel
     * also counts as canceled.
     */
    private boolean checkIsCanceled(){
        boolean isCanceled = false;

        if(!toString().equals(mApiManager.mBlockCamera.mObjToCancel)){
            isCanceled = true;
        }

        return isCanceled;
    }

    private boolean checkAbandon(){
        return mApiManager.mBlockCamera.bIsAbandoned;
    }
}
