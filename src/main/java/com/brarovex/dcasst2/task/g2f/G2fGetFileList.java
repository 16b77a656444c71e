/*
 * Builds the gallery list for the camera's objects, hands it to ApiManager, then reports 113 on
 * success or -113 on failure. Object handles are fetched from the camera only while the app-helper
 * flag is unset. Each list entry records folder 0, the object's index as file_id, and select 0.
 * The task skips all work when mGetFileList is abandoned or this instance is not the registered
 * mObjToCancel, and it sends no message if abandonment happens meanwhile.
 */
package com.brarovex.dcasst2.task.g2f;

import android.os.Handler;
import android.os.Message;

import com.brarovex.dacsst2.apicontrol.ApiManager;
import com.brarovex.dcasst2.g2f.PTPIPFunction;

import java.util.ArrayList;
import java.util.HashMap;

public class G2fGetFileList implements Runnable {

    private ApiManager mApiManager;

    private Handler mHandler;

    private PTPIPFunction mPTPIPFunc;

    public G2fGetFileList(ApiManager apiManager){
        mApiManager = apiManager;
        mHandler = mApiManager.getHandler();
        mPTPIPFunc = mApiManager.getAppHelper().getGlobalPTPIPFunction();
    }

    @Override
    public void run() {
        if(!checkAbandon() && !checkIsCanceled()){
            boolean isGetFileOk = false;
            // With no shared session the list is not built and -113 is sent.
            if(mPTPIPFunc != null){
                isGetFileOk = getFileList();
            }

            if(!checkAbandon()){
                if(isGetFileOk){
                    Message msg = mHandler.obtainMessage(113);
                    mHandler.sendMessage(msg);
                }else{
                    Message msg = mHandler.obtainMessage(-113);
                    mHandler.sendMessage(msg);
                }
            }
        }
    }

    private boolean getFileList() {
        boolean isGetFileOk = false;
        try {
            ArrayList<HashMap<String, Object>> fileList = new ArrayList<HashMap<String, Object>>();

            checkIfAlreadyGetObjectHandler();

            // The object count is read again on every iteration; with 3 objects the entries get
            // file_id 0, 1 and 2.
            for(int i=0; i<mPTPIPFunc.WiFiPTPIPGetObjectNumber(); i++){
                HashMap<String, Object> hMap = new HashMap<String, Object>();
                hMap.put("folder_id", 0);
                hMap.put("file_id", i);
                hMap.put("select", 0);
                fileList.add(hMap);
            }

            // Set before the list is handed over, so an exception thrown by sendFileListToUI is
            // caught and still reported as 113.
            isGetFileOk = true;
            sendFileListToUI(fileList);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isGetFileOk;
    }

    /**
     * The flag is set only after WiFiPTPIPBrowseGetObjectHandles returns, so a fetch that throws
     * is tried again on the next list request.
     */
    private void checkIfAlreadyGetObjectHandler() throws Exception{
        if(!mApiManager.getAppHelper().getIsAlreadyGetObjectHandlers()){
            mPTPIPFunc.WiFiPTPIPBrowseGetObjectHandles();
            mApiManager.getAppHelper().setIsAlreadyGetObjectHandlers(true);
        }
    }

    private void sendFileListToUI(ArrayList<HashMap<String, Object>> fileList){
        mApiManager.sendFileListToUI(fileList);
    }

    private boolean checkIsCanceled(){
        boolean isCanceled = false;

        if(!toString().equals(mApiManager.mGetFileList.mObjToCancel)){
            isCanceled = true;
        }

        return isCanceled;
    }

    private boolean checkAbandon(){
        return mApiManager.mGetFileList.bIsAbandoned;
    }
}
