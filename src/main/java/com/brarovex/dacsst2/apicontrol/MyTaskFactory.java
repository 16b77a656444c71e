/*
 * Builds the Runnable for one device operation and picks the gh680 or g2f implementation from the
 * device type, handing each task the ApiManager. For a device type without a case, a method
 * returns null. The wifisd type gets a task only from getFileListByDirPath, which returns null for
 * gh680 and g2f. Callers must therefore handle a null Runnable. A null dType throws
 * NullPointerException at the switch, as with any enum switch.
 */
package com.brarovex.dacsst2.apicontrol;

import com.brarovex.dcasst2.devicelogic.DeviceLogicFactory;
import com.brarovex.dcasst2.task.g2f.G2fBlockCamera;
import com.brarovex.dcasst2.task.g2f.G2fConnect;
import com.brarovex.dcasst2.task.g2f.G2fEnd;
import com.brarovex.dcasst2.task.g2f.G2fGetFileList;
import com.brarovex.dcasst2.task.g2f.G2fPushByHandle;
import com.brarovex.dcasst2.task.g2f.G2fSetBrowseMode;
import com.brarovex.dcasst2.task.gh680.Gh680BlockCamera;
import com.brarovex.dcasst2.task.gh680.Gh680connect;
import com.brarovex.dcasst2.task.gh680.Gh680end;
import com.brarovex.dcasst2.task.gh680.Gh680getFileList;
import com.brarovex.dcasst2.task.gh680.Gh680pushByHandle;
import com.brarovex.dcasst2.task.gh680.Gh680setBrowsemode;
import com.brarovex.dcasst2.task.wifisd.WifisdGetFileList;

public class MyTaskFactory {

	public static Runnable getConnectTask(DeviceLogicFactory.DeviceType dType, ApiManager api) {

		Runnable runnable = null;
		switch (dType) {
		case gh680:
			runnable = new Gh680connect(api);
			break;
		case g2f:
			runnable = new G2fConnect(api);
			break;
		}
		return runnable;
	}

	public static Runnable getEndTask(DeviceLogicFactory.DeviceType dType, ApiManager api) {

		Runnable runnable = null;
		switch (dType) {
		case gh680:
			runnable = new Gh680end(api);
			break;
		case g2f:
			runnable = new G2fEnd(api);
			break;
		}
		return runnable;

	}

	/**
	 * isFromConnect reaches only the gh680 task; the g2f task is built without it, so the flag has
	 * no effect for g2f.
	 */
	public static Runnable getSetBrowseModeTask(DeviceLogicFactory.DeviceType dType, ApiManager api, boolean isFromConnect) {

		Runnable runnable = null;
		switch (dType) {
		case gh680:
			runnable = new Gh680setBrowsemode(api, isFromConnect);
			break;
			
		case g2f:
			runnable = new G2fSetBrowseMode(api);
			break;
		}
		return runnable;

	}

	/**
	 * isQkey is passed only to the gh680 push task; G2fPushByHandle gets just the ApiManager.
	 */
	public static Runnable getPushByCameraTask(DeviceLogicFactory.DeviceType dType, ApiManager api, boolean isQkey) {

		Runnable runnable = null;
		switch (dType) {
		case gh680:
			runnable = new Gh680pushByHandle(api, isQkey);
			break;
		case g2f:
			runnable = new G2fPushByHandle(api);
			break;
		}
		return runnable;

	}
	
	/**
	 * Only the wifisd type gets a task here, so gh680 and g2f get null from this method.
	 */
	public static Runnable getFileListByDirPath(DeviceLogicFactory.DeviceType dType, ApiManager api,String dirPath) {

		Runnable runnable = null;
		switch (dType) {
		case wifisd:
			runnable = new WifisdGetFileList(api, dirPath);
			break;
		}
		return runnable;

	}
	
	public static Runnable getFileList(DeviceLogicFactory.DeviceType dType, ApiManager api) {

		Runnable runnable = null;
		switch (dType) {
		case gh680:
			runnable = new Gh680getFileList(api);
			break;
		case g2f:
			runnable = new G2fGetFileList(api);
			break;
		}
		return runnable;

	}

	public static Runnable getBlockCameraTask(DeviceLogicFactory.DeviceType dType, ApiManager api) {

		Runnable runnable = null;
		switch (dType) {
		case gh680:
			runnable = new Gh680BlockCamera(api);
			break;
		case g2f:
			runnable = new G2fBlockCamera(api);
			break;
		}
		return runnable;

	}

}
