/*
 * Switches the camera into browse mode on a worker thread. It reports the outcome to the handler
 * as message 112 on success or -112 on failure, unless the manager marks the request abandoned.
 * When started from a connect, it raises the manager's may-Qkey flag while the mode changes and
 * lowers it afterward.
 */
package com.brarovex.dcasst2.task.gh680;

import android.os.Handler;
import android.util.Log;

import com.brarovex.dacsst2.apicontrol.ApiManager;
import com.main.Wifi.WiFi_Function.WiFi_Function;
import com.main.Wifi.Wifi_Def.PTPIP_Const;

public class Gh680setBrowsemode implements Runnable {

	private ApiManager mApiManager;
	private Handler mHandler;
	private WiFi_Function mWifiFunc;
	
	private boolean mIsFromConnect;
	
	public Gh680setBrowsemode(ApiManager apiManager, boolean isFromConnect) {
		mApiManager = apiManager;
		mHandler = mApiManager.getHandler();
		
		mWifiFunc = mApiManager.getAppHelper().getGlobalWiFi_Function();
		
		mIsFromConnect = isFromConnect;
	}
	
	@Override
	public void run() {
		// A task whose toString() no longer matches mSetBrowseMode.mObjToCancel has been
		// superseded and sends nothing.
		if(checkAbandon() == false && checkIsCanceled() == false) {
			boolean result = setBrowsemode();
			if(checkAbandon() == false) {
				if(result) {
					mHandler.sendEmptyMessage(112);
				}else {
					mHandler.sendEmptyMessage(-112);
				}
			}
		}
	}

	
	
	private boolean setBrowsemode() {
		boolean result = false;
		if(mWifiFunc != null) {
			Log.e("BenQCamera", "setBrowsemode start");			
			try {
				mWifiFunc.WiFi_SetTimeout(30000);
				setIfMayQkeyTrue();
				
				result = mWifiFunc.WiFi_SetDSCFunctionalMode(PTPIP_Const.FUNCTIONAL_MODE_BROWSE_MODE);
				
				if(result) {
					Log.e("BenQCamera", "setBrowsemode ok");
				}else {
					Log.e("BenQCamera", "setBrowsemode fail");
				}
			}catch(Exception e){
				e.printStackTrace();
				Log.e("BenQCamera", "setBrowsemode error " + e.getMessage());
			}finally{
				// The flag and the timeout are restored even when the mode change throws, in which
				// case result stays false.
				Log.e("BenQCamera", "setBrowsemode end");
				setIfMayQkeyFalse();
				mWifiFunc.WiFi_SetTimeout(0);
			}
		}
		return result;
	}
	
	private void setIfMayQkeyTrue() {
		if(mIsFromConnect) {
			mApiManager.mSetBrowseMode.setIsMayQkey(true);
		}
	}
	
	private void setIfMayQkeyFalse() {
		if(mIsFromConnect) {
			mApiManager.mSetBrowseMode.setIsMayQkey(false);
		}
	}
	
	private boolean checkIsCanceled() {
		boolean isCanceled = false;
		if(toString().equals(mApiManager.mSetBrowseMode.mObjToCancel) == false)
			isCanceled = true;
		return isCanceled;
	}
	
	private boolean checkAbandon() {
		return mApiManager.mSetBrowseMode.bIsAbandoned;
	}

}
