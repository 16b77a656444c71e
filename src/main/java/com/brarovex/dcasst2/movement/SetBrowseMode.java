/*
 * Keeps one shared instance. It either queues a browse-mode task for the current device on the
 * thread pool or reports completion at once when the device logic says none is needed. A two-step
 * flag lives alongside: setIsMayQkey stores a candidate, checkIsMayQkey copies it into the live
 * flag, and getIsQkey returns that flag once and clears it. getSetBrowseMode must run before
 * either start method, because both read the ApiManager it stores.
 */
package com.brarovex.dcasst2.movement;

import com.brarovex.dacsst2.apicontrol.ApiManager;
import com.brarovex.dacsst2.apicontrol.MyTaskFactory;
import com.brarovex.dacsst2.apicontrol.UIListener;
import com.brarovex.dcasst2.devicelogic.DeviceLogic;
import com.brarovex.dcasst2.devicelogic.DeviceLogicFactory;
import com.brarovex.dcasst2.thread.ThreadPoolManager;

public class SetBrowseMode
{
    private final String TAG = SetBrowseMode.class.getSimpleName();

    private static SetBrowseMode mInstance = null;
    public boolean bIsAbandoned;
    private boolean mIsMayQkey;
    private boolean mIsQkey;
    private ApiManager mApiManager;
    public String mObjToCancel = "";

    private SetBrowseMode() {
    }

    /**
     * Creates the instance on the first call and replaces its ApiManager on every call, so the
     * start methods use the manager from the most recent call.
     */
    public static SetBrowseMode getSetBrowseMode(ApiManager apiManager) {
        if (mInstance == null) {
            mInstance = new SetBrowseMode();
        }
        mInstance.mApiManager = apiManager;
        return mInstance;
    }

    public void setIsMayQkey(boolean ismayqkey) {
        mIsMayQkey = ismayqkey;
    }

    /**
     * Copies the candidate into the live flag and returns it, so a false candidate also clears a
     * pending true.
     */
    public boolean checkIsMayQkey() {
        if (mIsMayQkey) {
            mIsQkey = true;
        } else {
            mIsQkey = false;
        }
        return mIsQkey;
    }

    /**
     * Returns the live flag and clears it, so a second call with no checkIsMayQkey in between
     * returns false.
     */
    public boolean getIsQkey() {
        boolean tmpQkey = mIsQkey;
        resetQkey();
        return tmpQkey;
    }

    private void resetQkey() {
        mIsQkey = false;
    }

    public void setBrowseModeFromConnect() {
        DeviceLogic deviceLogic = mApiManager.getDeviceLogic();
        DeviceLogicFactory.DeviceType deviceType = mApiManager.getDeviceType();
        UIListener uiListener = mApiManager.getUiListener();

        // A needed task runs on the thread pool with true for the from-connect case. Otherwise the
        // listener, if set, is told on the calling thread, and a null listener gets no notice.
        if (deviceLogic.checkIfNeedSetBrowseMode()) {
            Runnable command = MyTaskFactory.getSetBrowseModeTask(deviceType, mApiManager, true);
            // The task's string form is stored before it is queued, so mObjToCancel already names
            // this task by the time it can run.
            mObjToCancel = command.toString();
            ThreadPoolManager.getThreadPool().execute(command);
        } else {
            if (uiListener != null) {
                uiListener.setBrowseModeDone();
            }
        }
    }

    public void setBrowseModeNotFromConnect() {

        DeviceLogic deviceLogic = mApiManager.getDeviceLogic();
        DeviceLogicFactory.DeviceType deviceType = mApiManager.getDeviceType();
        UIListener uiListener = mApiManager.getUiListener();

        if (deviceLogic.checkIfNeedSetBrowseMode()) {
            // Same flow as setBrowseModeFromConnect, except the factory receives false.
            Runnable command = MyTaskFactory.getSetBrowseModeTask(deviceType, mApiManager, false);
            mObjToCancel = command.toString();
            ThreadPoolManager.getThreadPool().execute(command);
        } else {
            if (uiListener != null) {
                uiListener.setBrowseModeDone();
            }
        }
    }
}
