/*
 * Acts as one shared hub between the UI and the camera device tasks. UI code calls its public
 * methods, which forward to six movement objects (Connect, End, SetBrowseMode, DownloadOri,
 * GetFileList, BlockCamera), and results come back as Message codes on mHandler, which getHandler
 * exposes. handleMessage maps each code to a UI callback, a follow-up movement call, or an end
 * sequence. Every failure code goes through endBackToMainPage, which sets bIsAbandoned on five
 * movements and cancels any phone-side download before ending. END_OK clears those flags again.
 * The UIListener may be null, so each UI callback here checks it first.
 */
package com.brarovex.dacsst2.apicontrol;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.brarovex.dcasst2.g2f.Event;
import com.brarovex.dcasst2.common.ApplicationHelper;
import com.brarovex.dcasst2.common.CommonData;
import com.brarovex.dcasst2.devicelogic.DeviceLogic;
import com.brarovex.dcasst2.devicelogic.DeviceLogicFactory;
import com.brarovex.dcasst2.movement.BlockCamera;
import com.brarovex.dcasst2.movement.Connect;
import com.brarovex.dcasst2.movement.DownloadOri;
import com.brarovex.dcasst2.movement.End;
import com.brarovex.dcasst2.movement.GetFileList;
import com.brarovex.dcasst2.movement.SetBrowseMode;

import java.util.ArrayList;
import java.util.HashMap;

public class ApiManager {
	/**
	 * Created on the first getIntance call and reused on every later call.
	 */
	private static ApiManager mInstance;
	private ApplicationHelper mAppContext;
	private UIListener mUIListener;
	private DeviceLogic mDeviceLogic;
	private String mOriPath;
	private String mThumbPath;
	public Connect mConnect;
	public End mEnd;
	public SetBrowseMode mSetBrowseMode;
	public DownloadOri mDownloadOri;
	public GetFileList mGetFileList;
	public BlockCamera mBlockCamera;
	private DeviceLogicFactory.DeviceType mDeviceType;
	// Dispatches the result codes sent by the device tasks
	private final Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Every incoming code is logged at error level before dispatch.
			Log.e(CommonData.TAG, "what=" + msg.what);
			super.handleMessage(msg);
			// Codes with no case are logged and otherwise ignored.
			switch (msg.what) {
			case CommonData.BlockCamera_fail:
				endBackToMainPage();
				break;
			case CommonData.GET_FILE_LIST_FAIL:
				endBackToMainPage();
				break;
			case CommonData.SET_BROWSE_MODE_FAIL:
				endBackToMainPage();
				break;
			case CommonData.CONNECT_FAIL:
				endBackToMainPage();
				break;
			// Arms the allow timeout and asks the UI to wait for the user's answer.
			case CommonData.CONNECT_OK_NEED_ALLOW:
				connectOkNeedAllow();
				break;
			case CommonData.CONNECT_OK_ALREADY_ALLOW:
				userAllow();
				break;
			// A refusal ends the session but keeps the current page, and only then tells the UI.
			case CommonData.CONNECT_OK_NOT_ALLOW:
				endStayThisPage();
				userNotAllow();
				break;
			// The abandon flags are cleared before End finishes, so the movements start unflagged
			// after the end sequence.
			case CommonData.END_OK:
				recoverAbandoned();
				mEnd.processEndDone();
				break;
			case CommonData.SET_BROWSE_MODE_OK:
				// If getIsQkey is true, the camera push starts here and the UI switches; otherwise
				// the UI only learns that browse mode is set.
				if (mSetBrowseMode.getIsQkey()) {
					pushByCaneraQkey();
					switchUIToPushByCamera();
				} else {
					setBrowseModeDone();
				}
				break;
			case CommonData.GET_FILE_LIST_OK:
				getfileListDone();
				break;
			case CommonData.PUSH_BY_CAMERA_FAIL:
				endBackToMainPage();
				break;
			case CommonData.BlockCamera_ok:
				mBlockCamera.processBlockCameraDone();
				break;
			case CommonData.MsgForFileTransfer:
			case Event.REQUEST_OBJECT_TRANSFER:
				// DownloadOri always takes the push first, but the non-Q-key push and UI switch
				// run only when checkIsMayQkey returns false.
				mDownloadOri.receiveCameraPush();
				if (!mSetBrowseMode.checkIsMayQkey()) {
					pushByCaneraNotQkey();
					switchUIToPushByCamera();
				}
				break;
			case CommonData.MsgForDSCAllowConnect:
				// A decision made on the camera cancels the pending allow timeout before the
				// outcome is passed on.
				mConnect.cancelAllowTimeOut();
				userAllow();
				break;
			case CommonData.MsgForDSCNotAllowConnect:
				mConnect.cancelAllowTimeOut();
				endStayThisPage();
				userNotAllow();
				break;
			case CommonData.MsgForCancelTransfer:
				mDownloadOri.receiveCameraCancel();
				break;
			}

		}

	};

	private void getfileListDone() {
		if (mUIListener != null)
			mUIListener.getFileListDone();
	}

	private ApiManager() {

	}

	/**
	 * Creates the instance on the first call. Every call then replaces the app helper and fetches
	 * all six movement objects again from their factory methods, passing this instance to each.
	 */
	public static ApiManager getIntance(ApplicationHelper context) {
		if (mInstance == null) {
			mInstance = new ApiManager();
		}
		mInstance.setAppHelper(context);
		mInstance.mConnect = Connect.getConnect(mInstance);
		mInstance.mEnd = End.getEnd(mInstance);
		mInstance.mSetBrowseMode = SetBrowseMode.getSetBrowseMode(mInstance);
		mInstance.mDownloadOri = DownloadOri.getDownloadOri(mInstance);
		mInstance.mGetFileList = GetFileList.getGetFileList(mInstance);
		mInstance.mBlockCamera = BlockCamera
				.getSetControlModeForBlockCamera(mInstance);
		return mInstance;
	}

	public void setUIListener(UIListener listener) {
		mUIListener = listener;
	}

	/**
	 * If the factory throws, the exception is only printed and both mDeviceLogic and mDeviceType
	 * keep their previous values, because the type is assigned after the logic.
	 */
	public void setDeviceLogic(DeviceLogicFactory.DeviceType type) {
		try {
			mDeviceLogic = DeviceLogicFactory.getDeviceLogic(type, mInstance);
			mDeviceType = type;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setAppHelper(ApplicationHelper context) {
		mAppContext = context;
	}

	public void setOriPath(String path) {
		mOriPath = path;
	}

	public void setThumbPath(String path) {
		mThumbPath = path;
	}

	public UIListener getUiListener() {
		return mUIListener;
	}

	public ApplicationHelper getAppHelper() {
		return mAppContext;
	}

	public Handler getHandler() {
		return mHandler;
	}

	public DeviceLogic getDeviceLogic() {
		return mDeviceLogic;
	}

	public DeviceLogicFactory.DeviceType getDeviceType() {
		return mDeviceType;
	}

	public String getOriPath() {
		return mOriPath;
	}

	public String getThumbPath() {
		return mThumbPath;
	}

	/**
	 * With no listener set, the list is dropped; the next two senders behave the same way.
	 */
	public void sendFileListToUI(ArrayList<HashMap<String, Object>> list) {

		if (mUIListener != null) {
			mUIListener.setFileList(list);
		}
	}

	public void sendTempFileListToUI(ArrayList<HashMap<String, Object>> list) {

		if (mUIListener != null) {
			mUIListener.setTempFileList(list);
		}
	}

	public void sendWifisdFolderNumToUI(int num) {

		if (mUIListener != null) {
			mUIListener.setwifisdFolderNum(num);
		}
	}

	public void ConnectIfNeed() {
		mConnect.connectIfNeed();

	}

	public void setBrowseModeFromConnect() {
		mSetBrowseMode.setBrowseModeFromConnect();

	}

	public void setBrowseModeNotFromConnect() {
		mSetBrowseMode.setBrowseModeNotFromConnect();

	}

	/**
	 * The timeout is set through Connect before the UI is told to wait.
	 */
	private void connectOkNeedAllow() {
		mConnect.setAllowTimeOutOnlyForGh680();
		if (mUIListener != null) {
			mUIListener.waitForAllow();
		}
	}

	private void userAllow() {
		if (mUIListener != null) {
			mUIListener.userAllow();
		}
	}

	private void userNotAllow() {
		if (mUIListener != null) {
			mUIListener.userNotAllow();
		}
	}

	/**
	 * The order is abandon flags, then cancel any phone download, then the End sequence;
	 * endStayThisPage and endPowerOff use the same order.
	 */
	public void endBackToMainPage() {
		abandon();
		mDownloadOri.receivePhoneCancelDownload();
		mEnd.endBackToMainPage();
	}

	public void endStayThisPage() {
		abandon();
		mDownloadOri.receivePhoneCancelDownload();
		mEnd.endStayThisPage();
	}

	private void pushByCaneraQkey() {
		mDownloadOri.pushByCameraQkey();
	}

	private void pushByCaneraNotQkey() {
		mDownloadOri.pushByCameraNotQkey();
	}

	public void getfilelistByDirPath(String dirPath) {
		mGetFileList.getFileListByDirPath(dirPath);

	}

	public void getFilelist() {
		mGetFileList.getFileList();

	}

	public void cancelPreviousSetBrowseModeOrGetFileList() {
		// new Object().toString() holds the new object's identity hash, so each call usually
		// stores a string different from the last one.
		mGetFileList.mObjToCancel = new Object().toString();
		mSetBrowseMode.mObjToCancel = new Object().toString();
	}

	/**
	 * Flags five movements; mEnd gets no flag, and recoverAbandoned clears the same five.
	 */
	private void abandon() {
		mConnect.bIsAbandoned = true;
		mGetFileList.bIsAbandoned = true;
		mSetBrowseMode.bIsAbandoned = true;
		mDownloadOri.bIsAbandoned = true;
		mBlockCamera.bIsAbandoned = true;
	}

	private void recoverAbandoned() {
		mConnect.bIsAbandoned = false;
		mGetFileList.bIsAbandoned = false;
		mSetBrowseMode.bIsAbandoned = false;
		mDownloadOri.bIsAbandoned = false;
		mBlockCamera.bIsAbandoned = false;
	}

	private void switchUIToPushByCamera() {
		if (mUIListener != null)
			mUIListener.switchUIToPushByCamera();

	}

	private void setBrowseModeDone() {
		if (mUIListener != null)
			mUIListener.setBrowseModeDone();

	}

	public void endPowerOff() {
		abandon();
		mDownloadOri.receivePhoneCancelDownload();
		mEnd.endPowerOff();
	}

	public void cancelDownloadByPhone() {
		mDownloadOri.receivePhoneCancelDownload();
	}

	/**
	 * Like the other two block methods, it cancels the phone download without setting the abandon
	 * flags, unlike the end methods.
	 */
	public void blockCameraBackToMain() {
		Log.d(CommonData.TAG, "blockCameraBackToMain");
		mDownloadOri.receivePhoneCancelDownload();
		mBlockCamera.blockCameraBackToMain();
	}

	public void blockCameraToOtherPage() {
		Log.d(CommonData.TAG, "blockCameraToOtherPage");
		mDownloadOri.receivePhoneCancelDownload();
		mBlockCamera.blockCameraToOtherPage();
	}

	public void blockCameraForFromGpsNotify() {
		Log.d(CommonData.TAG, "blockCameraForFromGpsNotify");
		mDownloadOri.receivePhoneCancelDownload();
		mBlockCamera.blockCameraForFromGpsNotify();
	}
}
