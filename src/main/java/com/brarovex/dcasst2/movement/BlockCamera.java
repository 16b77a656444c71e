/*
 * Starts the camera "block" step for one of three follow-ups and reports when it is done. Each
 * public method asks the ApiManager's DeviceLogic whether blocking is needed. If it is, the method
 * records the mode in mBlockCameraType, gets a task from MyTaskFactory for the device type, keeps
 * the task's toString in mObjToCancel, and runs the task on the shared thread pool. If it is not,
 * the UI listener is told right away. The GPS variant tells the UI nothing in that case.
 * processBlockCameraDone later reports completion to the UI according to the recorded mode.
 */
package com.brarovex.dcasst2.movement;

import com.brarovex.dacsst2.apicontrol.ApiManager;
import com.brarovex.dacsst2.apicontrol.MyTaskFactory;
import com.brarovex.dacsst2.apicontrol.UIListener;
import com.brarovex.dcasst2.devicelogic.DeviceLogic;
import com.brarovex.dcasst2.devicelogic.DeviceLogicFactory;
import com.brarovex.dcasst2.thread.ThreadPoolManager;

public class BlockCamera {
    private static BlockCamera mInstance;
    private ApiManager mApiManager;
    private BlockCameraType mBlockCameraType;

    public String mObjToCancel = "";
    public boolean bIsAbandoned;

    private final String TAG = BlockCamera.class.getSimpleName();

    /**
     * One shared instance. Every call replaces its ApiManager, so all holders use the manager from
     * the most recent call.
     */
    public static BlockCamera getSetControlModeForBlockCamera(ApiManager apiManager) {
        if (null == mInstance) {
            mInstance = new BlockCamera();
        }
        mInstance.mApiManager = apiManager;
        return mInstance;
    }

    private BlockCamera() {}

    public enum BlockCameraType {
        toMain, toOtherPage, justBlockForGpsNotify
    }

    public void blockCameraBackToMain() {
        DeviceLogic logic = mApiManager.getDeviceLogic();
        DeviceLogicFactory.DeviceType deviceType = mApiManager.getDeviceType();
        UIListener uiListener = mApiManager.getUiListener();

        if (logic.checkIfNeedBlockCamera()) {
            mBlockCameraType = BlockCameraType.toMain;
            Runnable task = MyTaskFactory.getBlockCameraTask(deviceType,
                    mApiManager);
            // Holds only the task's toString text. Each new block task overwrites it.
            mObjToCancel = task.toString();
            ThreadPoolManager.getThreadPool().execute(task);
        } else {
            if (null != uiListener) {
                uiListener.blockModeDoneToMain();
            }
        }
    }

    public void blockCameraToOtherPage() {
        DeviceLogic logic = mApiManager.getDeviceLogic();
        DeviceLogicFactory.DeviceType deviceType = mApiManager.getDeviceType();
        UIListener uiListener = mApiManager.getUiListener();

        // Only this variant checks for a null DeviceLogic first. A null logic is treated as "no
        // block needed".
        if (null != logic && logic.checkIfNeedBlockCamera()) {
            mBlockCameraType = BlockCameraType.toOtherPage;
            Runnable task = MyTaskFactory.getBlockCameraTask(deviceType, mApiManager);
            mObjToCancel = task.toString();
            ThreadPoolManager.getThreadPool().execute(task);
        } else {
            if (null != uiListener) {
                uiListener.blockModeDoneToOtherPage();
            }
        }
    }

    public void blockCameraForFromGpsNotify() {
        DeviceLogic logic = mApiManager.getDeviceLogic();
        DeviceLogicFactory.DeviceType deviceType = mApiManager.getDeviceType();

        // When no block is needed, the UI gets no callback.
        if (logic.checkIfNeedBlockCamera()) {
            mBlockCameraType = BlockCameraType.justBlockForGpsNotify;
            Runnable task = MyTaskFactory.getBlockCameraTask(deviceType, mApiManager);
            mObjToCancel = task.toString();
            ThreadPoolManager.getThreadPool().execute(task);
        }
    }

    public void processBlockCameraDone() {
        UIListener uiListener = mApiManager.getUiListener();
        // A block method must have set mBlockCameraType first, because switching on a null enum
        // throws NullPointerException. justBlockForGpsNotify reaches default and reports nothing.
        switch (mBlockCameraType) {
            case toMain:
                if (null != uiListener) {
                    uiListener.blockModeDoneToMain();
                }
                break;
            case toOtherPage:
                if (null != uiListener) {
                    uiListener.blockModeDoneToOtherPage();
                }
                break;
            default:
                break;
        }
    }

}
