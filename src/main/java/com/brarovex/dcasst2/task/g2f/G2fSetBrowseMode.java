/*
 * Runnable that switches the camera link to browse mode through the shared PTPIPFunction and
 * reports the outcome to the ApiManager handler. run checks the abandon flag and the cancel token
 * on mApiManager.mSetBrowseMode before doing any work. It then calls setBrowseMode and checks
 * abandon again. It sends 112 on success or -112 on failure, and an abandoned task sends nothing.
 */
package com.brarovex.dcasst2.task.g2f;

import android.os.Handler;
import android.util.Log;

import com.brarovex.dacsst2.apicontrol.ApiManager;
import com.brarovex.dcasst2.g2f.PTPIPFunction;

public class G2fSetBrowseMode implements Runnable{
	private final ApiManager mApiManager;	
	private final Handler mHandler;	
	private final String TAG = G2fSetBrowseMode.class.getSimpleName();	
	private final PTPIPFunction mPTPIPFunc;	
		
	public G2fSetBrowseMode(ApiManager apiManager){		
		this.mApiManager = apiManager;			
		this.mHandler = mApiManager.getHandler();			
		this.mPTPIPFunc = mApiManager.getAppHelper().getGlobalPTPIPFunction();		
	}	
	
	@Override	
	public void run() {	
		Log.v(TAG, "run");	
		if( checkAbandon() || checkIsCanceled())	
			return;
		boolean result = setBrowseMode();	
		if( checkAbandon() )	
			return;	
			
		if( result ){	
			mHandler.sendEmptyMessage(112);	
		}else{	
			mHandler.sendEmptyMessage(-112);
		}
	}		
	
	/**
	 * True only when a PTPIPFunction exists and WiFiPTPIPBrowseMode returns without throwing; a
	 * null function or any exception gives false.
	 */
	private boolean setBrowseMode(){
		boolean result = false;	
		
		if( mPTPIPFunc != null ){
			try{
				mPTPIPFunc.WiFiPTPIPBrowseMode();
				result = true;
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		return result;
	}
	
	private boolean checkIsCanceled(){	
		boolean result = false;
		// The task proceeds only when the recorded mObjToCancel equals this instance's toString();
		// any other value, including null, counts as canceled.
		if( !toString().equals(mApiManager.mSetBrowseMode.mObjToCancel) ){	
			result = true;	
		}		
		return result;	
	}	
	
	private boolean checkAbandon(){	
		return mApiManager.mSetBrowseMode.bIsAbandoned;	
	}

}
