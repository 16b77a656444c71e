/*
 * Downloads the photos selected on the camera, one after another, into the original-image folder
 * and drives a progress bar through UIListener. run() first asks ApiManager to cancel a pending
 * browse-mode or file-list task. pushByHandle then loops over the selected handles, saving each
 * file and raising the count. Cancellation is checked before and during every transfer and can
 * also come from the camera through WiFiPTPIPCheckForCancel; a transfer canceled mid-way deletes
 * its partial file. The run ends with finishBar(status), where 1 means all done and 2 means
 * stopped, or with message 117 when an exception escaped.
 */
package com.brarovex.dcasst2.task.g2f;

import android.os.Handler;
import android.os.Message;

import com.brarovex.dacsst2.apicontrol.ApiManager;
import com.brarovex.dacsst2.apicontrol.UIListener;
import com.brarovex.dcasst2.common.CommonData;
import com.brarovex.dcasst2.g2f.PTPIPFunction;
import com.brarovex.dcasst2.g2f.PTPIPObjectInfo;

public class G2fPushByHandle implements Runnable {

    private ApiManager mApiManager;

    private Handler mHandler;

    private PTPIPFunction mPTPIPFunc;

    private String mOriPath;

    private String mThumbPath;

    /**
     * Never changed from 0; it is passed to pushByCameraFinishbar as it is.
     */
    private int mIsQkey;

    private boolean mIsException;

    private boolean mIsCanceled;

    /**
     * Files fully saved so far; updateBar reports it after each one.
     */
    private int currentNum;
    
    public G2fPushByHandle(ApiManager apiManager){
        mApiManager = apiManager;
        mHandler = mApiManager.getHandler();
        mPTPIPFunc = mApiManager.getAppHelper().getGlobalPTPIPFunction();

        mOriPath = mApiManager.getOriPath();
        mThumbPath = mApiManager.getThumbPath();

        mIsQkey = 0;
    }

    @Override
    public void run() {
        cancelPreviousSetBrowseModeOrGetFileList();

        // If the download is abandoned or no session exists, no bar is finished and no message is
        // sent.
        if(!checkAbandon() && mPTPIPFunc != null){
            int status = 0;
            try {
                status = pushByHandle();
            } catch (Exception e) {
                e.printStackTrace();
                mIsException = true;
            }
            if(!checkAbandon()){
                if(mIsException){
                    getException();
                }else{
                    finishBar(status);
                }
            }
        }
    }

    private int pushByHandle() throws Exception{
        int status = 1;
        // Number of selected handles. Zero or less takes the else branch, which reports status 2
        // after a cancel round-trip with the camera.
        int num = mPTPIPFunc.WiFiPTPIPBrowseGetSelectedObjectHandles();
        if(num > 0){
            initBar(num);
            for(int i=0; i<num; i++){

                if(checkIsCanceledByPhone()){
                    status = 2;
                    mIsCanceled = true;

                    mPTPIPFunc.WiFiPTPIPCancel();
                    mPTPIPFunc.WiFiPTPIPCheckForCancel();
                    break;
                }

                PTPIPObjectInfo objInfo = mPTPIPFunc.WiFiPTPIPBrowseGetSelectedObjectInfo(i);
                String timeStamp = CommonData.getCurrentTimeStamp();
                // Within one run the loop index keeps the names distinct.
                String fileName = "byHandle" + i+ timeStamp +".jpg";

                mPTPIPFunc.WiFiPTPIPSetStorePath(mOriPath + fileName);
                // Sizes are compared in units of 512. An objectCompressedSize of 1300 gives 2, so
                // the inner loop ends once WiFiPTPIPBrowseGetPartial returns at least 1024. Any
                // size under 512 gives 0 and stops the whole push with status 2.
                int fileSize = objInfo.objectCompressedSize/512;
                if(fileSize == 0){
                    status = 2;
                    mIsCanceled = true;

                    mPTPIPFunc.WiFiPTPIPCancel();
                    mPTPIPFunc.WiFiPTPIPCheckForCancel();
                    break;
                }

                int currentSize = 0;
                while(currentSize < fileSize){
                    if(checkIsCanceledByPhone()){
                        status = 2;
                        mIsCanceled = true;

                        mPTPIPFunc.WiFiPTPIPCancel();
                        mPTPIPFunc.WiFiPTPIPCheckForCancel();

                        CommonData.deleteFile(mOriPath + fileName);
                        break;
                    }
                    // The inner loop exits once this value reaches fileSize, or earlier on a
                    // cancel.
                    currentSize = mPTPIPFunc.WiFiPTPIPBrowseGetPartial()/512;
                    if(mPTPIPFunc.WiFiPTPIPCheckForCancel()){
                        status = 2;
                        mIsCanceled = true;
                        CommonData.deleteFile(mOriPath + fileName);
                        break;
                    }
                }
                // The break above leaves only the inner loop. Once status becomes 2 this file is
                // not counted and the outer loop stops.
                if(status != 2){
                    currentNum ++;
                    addScanFile(mOriPath+fileName);
                    updateBar();
                }else{
                    break;
                }
            }
        }else{
            status = 2;
            mIsCanceled = true;

            mPTPIPFunc.WiFiPTPIPCancel();
            mPTPIPFunc.WiFiPTPIPCheckForCancel();
        }
        return status;
    }

    private void initBar(int handleLength){
        UIListener uiListener = mApiManager.getUiListener();
        if(uiListener != null){
            uiListener.pushByCameraInitbar(handleLength);
        }
    }

    private void updateBar(){
        UIListener uiListener = mApiManager.getUiListener();
        if(uiListener != null){
            uiListener.pushByCameraUpdatebar(currentNum);
        }
    }

    private void finishBar(int status){
        UIListener uiListener = mApiManager.getUiListener();
        if(uiListener != null){
            // The last flag is true if the phone side has canceled by now or if any cancel path
            // set mIsCanceled during the push.
            uiListener.pushByCameraFinishbar(status, mIsQkey, checkIsCanceledByPhone()||mIsCanceled);
        }
    }

    private void getException(){
        Message msg = mHandler.obtainMessage(117);
        mHandler.sendMessage(msg);
    }

    private void addScanFile(String filePath){
        UIListener uiListener = mApiManager.getUiListener();
        if(uiListener != null){
            uiListener.addScanFile(filePath);
        }
    }

    private void cancelPreviousSetBrowseModeOrGetFileList(){
        mApiManager.cancelPreviousSetBrowseModeOrGetFileList();
    }

    private boolean checkAbandon(){
        return mApiManager.mDownloadOri.bIsAbandoned;
    }

    /**
     * Counts as canceled when bIsCancelByPhone is set or when this instance is no longer the
     * registered mObjToCancel; a null mObjToCancel also counts as canceled.
     */
    private boolean checkIsCanceledByPhone(){
        boolean isCanceled = false;

        if(mApiManager.mDownloadOri.bIsCancelByPhone){
            isCanceled = true;
        }

        if(!toString().equals(mApiManager.mDownloadOri.mObjToCancel)){
            isCanceled = true;
        }
        return isCanceled;
    }
}
