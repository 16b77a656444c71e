/*
 * Ends the session with the device, then either returns to the main page, stays on the current
 * page, or finishes a power-off. Each entry method asks the DeviceLogic whether an end is needed.
 * If it is, the method records the mode in mEndType and runs the end task from MyTaskFactory on
 * the shared thread pool. If it is not, the UI is told at once, except in endStayThisPage.
 * processEndDone later dispatches on the recorded mode, and endStayThisPage reports nothing there.
 */
package com.brarovex.dcasst2.movement;

import com.brarovex.dacsst2.apicontrol.ApiManager;
import com.brarovex.dacsst2.apicontrol.MyTaskFactory;
import com.brarovex.dacsst2.apicontrol.UIListener;
import com.brarovex.dcasst2.devicelogic.DeviceLogic;
import com.brarovex.dcasst2.devicelogic.DeviceLogicFactory;
import com.brarovex.dcasst2.thread.ThreadPoolManager;

public class End {
    private static End mInstance;
    private ApiManager mApiManager;
    private EndType mEndType;

    public enum EndType {
        endBaskToMainPage, endStayThisPage, endPowerOff
    }

    /**
     * One shared instance. Every call replaces its ApiManager.
     */
    public static End getEnd(ApiManager apiManager) {
        if (null == mInstance) {
            mInstance = new End();
        }
        mInstance.mApiManager = apiManager;
        return mInstance;
    }

    private End() {
    }

    public void endBackToMainPage() {
        DeviceLogic logic = mApiManager.getDeviceLogic();
        DeviceLogicFactory.DeviceType deviceType = mApiManager.getDeviceType();
        UIListener uiListener = mApiManager.getUiListener();

        if (logic.checkIfNeedEnd()) {
            mEndType = EndType.endBaskToMainPage;
            Runnable task = MyTaskFactory.getEndTask(deviceType, mApiManager);
            ThreadPoolManager.getThreadPool().execute(task);
        } else {
            if (null != uiListener) {
                uiListener.endDoneToMain();
            }
        }
    }

    /**
     * Gives no UI callback whether or not an end is needed, and processEndDone also ignores this
     * mode.
     */
    public void endStayThisPage() {
        DeviceLogic logic = mApiManager.getDeviceLogic();
        DeviceLogicFactory.DeviceType deviceType = mApiManager.getDeviceType();

        if (logic.checkIfNeedEnd()) {
            mEndType = EndType.endStayThisPage;
            Runnable task = MyTaskFactory.getEndTask(deviceType, mApiManager);
            ThreadPoolManager.getThreadPool().execute(task);
        }

    }

    public void endPowerOff() {
        DeviceLogic logic = mApiManager.getDeviceLogic();
        DeviceLogicFactory.DeviceType deviceType = mApiManager.getDeviceType();
        UIListener uiListener = mApiManager.getUiListener();

        if (logic.checkIfNeedEnd()) {
            mEndType = EndType.endPowerOff;
            Runnable task = MyTaskFactory.getEndTask(deviceType, mApiManager);
            ThreadPoolManager.getThreadPool().execute(task);
        } else {
            if (null != uiListener) {
                uiListener.powerOffThisPageOver();
            }
        }
    }

    /**
     * One of the end methods must have set mEndType first, because switching on a null enum throws
     * NullPointerException.
     */
    public void processEndDone() {
        UIListener uiListener = mApiManager.getUiListener();
        switch (mEndType) {
            case endBaskToMainPage:
                if (null != uiListener) {
                    uiListener.endDoneToMain();
                }
                break;
            case endPowerOff:
                if (null != uiListener) {
                    uiListener.powerOffThisPageOver();
                }
                break;
            default:
                break;
        }
    }
}
