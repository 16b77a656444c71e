/*
 * Runnable that puts the camera into control mode and then into preview remote-control mode
 * through the global WiFi_Function. It reports 118 on success or -118 on failure to the ApiManager
 * handler. Before the work it checks the abandon flag and the cancel token on
 * mApiManager.mBlockCamera. A second abandon check afterwards means an abandoned task posts no
 * message.
 */
package com.brarovex.dcasst2.task.gh680;

import android.os.Handler;

import com.brarovex.dacsst2.apicontrol.ApiManager;
import com.main.Wifi.WiFi_Function.WiFi_Function;
import com.main.Wifi.Wifi_Def.PTPIP_Const;

public class Gh680BlockCamera implements Runnable{
	private Handler mHandler;	
	private ApiManager mApiManager;	
	private WiFi_Function mWifiFunc;	

	public Gh680BlockCamera(ApiManager apiManager){		
		this.mApiManager = apiManager;			
		this.mHandler = mApiManager.getHandler();			
		this.mWifiFunc = mApiManager.getAppHelper().getGlobalWiFi_Function();		
	}	
	
	@Override	
	public void run() {	
		
		if( checkAbandon() || checkIsCanceled() )	
			return;	
		
		boolean setMode = setControlMode();
		
		if( checkAbandon() )	
			return;	
			
		if(setMode){
			mHandler.sendEmptyMessage(118);	
		}else{	
			mHandler.sendEmptyMessage(-118);
		}

	}
	
	private boolean setControlMode(){
		boolean result = false;	
		// Short-circuit order matters: the remote-control mode is set only after the functional
		// mode succeeded, and neither call runs when no WiFi_Function is available.
		if( mWifiFunc != null && setDSCFunctionalMode() && SetDSCRemoteControlMode() ){
			result = true;
		}
		return result;
	}
	
	private boolean setDSCFunctionalMode(){	
		boolean result = false;	
		
		try{	
			// The call runs under a 30000 timeout that the finally block resets to 0 even when the
			// mode call throws; an exception leaves result false.
			mWifiFunc.WiFi_SetTimeout(30000);	
			result = mWifiFunc.WiFi_SetDSCFunctionalMode(PTPIP_Const.FUNCTIONAL_MODE_CONTROL_MODE);	
		}catch(Exception e){	
			e.printStackTrace();	
		}finally{	
			mWifiFunc.WiFi_SetTimeout(0);
		}		
		return result;		
	}
	
	private boolean SetDSCRemoteControlMode(){
		boolean result = false;	
		
		try{	
			// Same timeout bracketing as setDSCFunctionalMode, so the timeout is back at 0
			// whichever way this returns.
			mWifiFunc.WiFi_SetTimeout(30000);	
			result = mWifiFunc.WiFi_SetDSCRemoteControlMode(PTPIP_Const.REMOTE_CONTROL_MODE_PREVIEW_MODE);	
		}catch(Exception e){	
			e.printStackTrace();	
		}finally{	
			mWifiFunc.WiFi_SetTimeout(0);
		}		
		return result;		
	}
	
	private boolean checkIsCanceled(){	
		boolean result = false;	
		// As in the other tasks, only the instance whose toString() was stored in mObjToCancel
		// continues.
		if( !toString().equals(mApiManager.mBlockCamera.mObjToCancel) ){	
			result = true;	
		}		
		return result;	
	}	
	
	private boolean checkAbandon(){	
		return mApiManager.mBlockCamera.bIsAbandoned;	
	}

}
