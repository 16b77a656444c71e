/*
 * Decides whether the device needs a connection and either starts the connect task on the thread
 * pool or tells the UI that none is needed. Before the task is submitted, the UI may be told to
 * wait for the user's allow. A separate Handler provides an 11-second allow timeout that posts
 * CONNECT_OK_NOT_ALLOW to the ApiManager's handler. Like the other steps, it is one shared
 * instance whose ApiManager is replaced on every getConnect call.
 */
package com.brarovex.dcasst2.movement;

import android.os.Handler;
import android.os.Message;

import com.brarovex.dacsst2.apicontrol.ApiManager;
import com.brarovex.dacsst2.apicontrol.MyTaskFactory;
import com.brarovex.dacsst2.apicontrol.UIListener;
import com.brarovex.dcasst2.common.CommonData;
import com.brarovex.dcasst2.devicelogic.DeviceLogic;
import com.brarovex.dcasst2.devicelogic.DeviceLogicFactory;
import com.brarovex.dcasst2.thread.ThreadPoolManager;

public class Connect {
	private static Connect mInstance;
	private ApiManager mApiManager;

	public boolean bIsAbandoned;

	private final String TAG = Connect.class.getSimpleName();

	public static Connect getConnect(ApiManager apiManager) {
		if (null == mInstance) {
			mInstance = new Connect();
		}
		mInstance.mApiManager = apiManager;
		return mInstance;
	}

	private Connect() {}

	/**
	 * When no connection is needed, the ApiManager's handler is still handed to the DeviceLogic
	 * before notNeedConnect is called.
	 */
	public void connectIfNeed() {
		DeviceLogic logic = mApiManager.getDeviceLogic();
		DeviceLogicFactory.DeviceType deviceType = mApiManager.getDeviceType();
		UIListener uiListener = mApiManager.getUiListener();

		if (logic.checkIfNeedConnect()) {
			// The wait-for-allow prompt is shown before the connect task is submitted, so the UI
			// is already waiting when the task runs.
			checkIfSetUIWaitForAllowBeforeConnect();
			Runnable task = MyTaskFactory.getConnectTask(deviceType, mApiManager);
			ThreadPoolManager.getThreadPool().execute(task);
		} else {
			logic.setHandler(mApiManager.getHandler());
			if (null != uiListener) {
				uiListener.notNeedConnect();
			}
		}
	}

	private void checkIfSetUIWaitForAllowBeforeConnect() {
		DeviceLogic logic = mApiManager.getDeviceLogic();
		UIListener uiListener = mApiManager.getUiListener();

		if (logic.checkIfSetUIWaitForAllowBeforeConnect()) {
			if (null != uiListener) {
				uiListener.waitForAllow();
			}
		}
	}

	//region for GH680 allow timeout
	private final Handler
			mGh680AllowTimeOutHandler = new Handler() {
		// Any message that reaches this handler, whatever its what value, forwards
		// CONNECT_OK_NOT_ALLOW. The no-argument Handler binds to the Looper of the thread that
		// first creates this Connect.
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			mApiManager.getHandler().sendEmptyMessage(CommonData.CONNECT_OK_NOT_ALLOW);
		}
	};

	/**
	 * After 11 s, message CONNECT_OK_NOT_ALLOW goes to the ApiManager handler unless cancelled first. Calling this
	 * twice queues two messages. One cancel removes both.
	 */
	public void setAllowTimeOutOnlyForGh680() {
		mGh680AllowTimeOutHandler.sendEmptyMessageDelayed(0, 11000);
	}

	/**
	 * Removes every pending message with what 0, which is every timeout queued by
	 * setAllowTimeOutOnlyForGh680.
	 */
	public void cancelAllowTimeOut() {
		mGh680AllowTimeOutHandler.removeMessages(0);
	}
	//endregion
}
