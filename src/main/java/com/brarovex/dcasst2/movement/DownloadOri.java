/*
 * Tracks cancel state for a camera-pushed download and starts the push task. receiveCameraPush
 * clears both cancel flags. The camera and the phone can each set their own flag afterwards, and
 * the flags are volatile so that writes from one thread are seen by another. The two push methods
 * get a task from MyTaskFactory, keep its toString in mObjToCancel, and run it on the shared
 * thread pool.
 */
package com.brarovex.dcasst2.movement;

import android.util.Log;

import com.brarovex.dacsst2.apicontrol.ApiManager;
import com.brarovex.dacsst2.apicontrol.MyTaskFactory;
import com.brarovex.dcasst2.devicelogic.DeviceLogicFactory;
import com.brarovex.dcasst2.thread.ThreadPoolManager;

public class DownloadOri {
    /**
     * Cleared only by receiveCameraPush. Each flag is set independently by its own cancel method.
     */
    public volatile boolean bIsCancelByPhone;
    public volatile boolean bIsCancelByCamera;

    private static DownloadOri mInstance;
    private ApiManager mApiManager;

    public String mObjToCancel = "";
    public boolean bIsAbandoned;

    public static DownloadOri getDownloadOri(ApiManager apiManager) {
        if (null == mInstance) {
            mInstance = new DownloadOri();
        }
        mInstance.mApiManager = apiManager;
        return mInstance;
    }

    private DownloadOri() {}

    public void receiveCameraPush() {
        Log.e("BenQCamera", "receiveCameraPush");
        bIsCancelByPhone = false;
        bIsCancelByCamera = false;
    }

    public void receiveCameraCancel() {
        Log.e("BenQCamera", "receiveCameraCancel");
        bIsCancelByCamera = true;
    }

    public void receivePhoneCancelDownload() {
        bIsCancelByPhone = true;
    }

    /**
     * Differs from pushByCameraNotQkey only in passing true to the task factory.
     */
    public void pushByCameraQkey() {
        DeviceLogicFactory.DeviceType deviceType = mApiManager.getDeviceType();
        Runnable task = MyTaskFactory.getPushByCameraTask(deviceType, mApiManager, true);
        mObjToCancel = task.toString();
        ThreadPoolManager.getThreadPool().execute(task);
    }

    public void pushByCameraNotQkey() {
        DeviceLogicFactory.DeviceType deviceType = mApiManager.getDeviceType();
        Runnable task = MyTaskFactory.getPushByCameraTask(deviceType, mApiManager,
                false);
        mObjToCancel = task.toString();
        ThreadPoolManager.getThreadPool().execute(task);
    }
}
