/*
 * Starts a file-list request on the shared thread pool, either for one directory path or without
 * one. Each call gets a task from MyTaskFactory for the current device type, stores the task's
 * toString in mObjToCancel, overwriting the previous value, and executes it. The instance is
 * shared, and its ApiManager is replaced on every getGetFileList call.
 */
package com.brarovex.dcasst2.movement;

import com.brarovex.dacsst2.apicontrol.ApiManager;
import com.brarovex.dacsst2.apicontrol.MyTaskFactory;
import com.brarovex.dcasst2.devicelogic.DeviceLogicFactory;
import com.brarovex.dcasst2.thread.ThreadPoolManager;

public class GetFileList {
	private static GetFileList mInstance;
	private ApiManager mApiManager;

	public String mObjToCancel = "";
	public boolean bIsAbandoned;

	private final String TAG = GetFileList.class.getSimpleName();

	public static GetFileList getGetFileList(ApiManager apiManager) {
		if (null == mInstance) {
			mInstance = new GetFileList();
		}
		mInstance.mApiManager = apiManager;
		return mInstance;
	}

	private GetFileList() {}

	public void getFileListByDirPath(String dirPath) {
		DeviceLogicFactory.DeviceType deviceType = mApiManager.getDeviceType();
		Runnable task = MyTaskFactory.getFileListByDirPath(deviceType,
				mApiManager, dirPath);
		mObjToCancel = task.toString();
		ThreadPoolManager.getThreadPool().execute(task);
	}

	public void getFileList() {
		DeviceLogicFactory.DeviceType deviceType = mApiManager.getDeviceType();
		Runnable task = MyTaskFactory.getFileList(deviceType, mApiManager);
		mObjToCancel = task.toString();
		ThreadPoolManager.getThreadPool().execute(task);
	}
}
