/*
 * Gh680 device rules: connection state comes from the application-wide WiFi_Function object,
 * reached through the ApiManager's app helper. A null object means no connection yet. Compared
 * with G2f, this type allows Qkey and shows the wait-for-allow UI after connecting rather than
 * before. It still sets browse mode, ends the session and blocks the camera. One lazily built
 * instance serves all callers, and only the first caller's ApiManager counts.
 */
package com.brarovex.dcasst2.devicelogic;

import android.os.Handler;

import com.brarovex.dacsst2.apicontrol.ApiManager;
import com.brarovex.dcasst2.common.ApplicationHelper;
import com.brarovex.dcasst2.common.CommonData;
import com.main.Wifi.WiFi_Function.WiFi_Function;

public class Gh680Logic implements DeviceLogic
{
	private static Gh680Logic mInstance = null;
	private ApiManager mAPIManager;				// for get GlobalWiFi_Function
	private ApplicationHelper mAppContext;		// for get GlobalWiFi_Function

	public static Gh680Logic getGh680Logic(ApiManager aApiManager)
	{
		if ( mInstance == null )
			mInstance = new Gh680Logic(aApiManager);

		return mInstance;
	}
	
	/**
	 * The app helper is read once here, so later queries use this same helper.
	 */
	private Gh680Logic(ApiManager aApiManager)
	{
		mAPIManager = aApiManager;
		mAppContext = mAPIManager.getAppHelper();
	}

	@Override
	public boolean checkIfNeedSetBrowseMode() { return true; }

	/**
	 * When no WiFi_Function exists yet the handler is dropped, because this class keeps no copy;
	 * call again once connected.
	 */
	@Override
	public void setHandler(Handler handler)
	{
		WiFi_Function wifiFunc = mAppContext.getGlobalWiFi_Function();

		if ( wifiFunc != null )
		{
			// message ids the handler receives from WiFi_Function
			wifiFunc.WiFi_SetHandler(handler,
					CommonData.MsgForLiveView,
					CommonData.MsgForGpsRequest,
					CommonData.MsgForFileTransfer,
					CommonData.MsgForFlashCoverOpen,
					CommonData.MsgForFlashCoverClose,
					CommonData.MsgForDSCAllowConnect,
					CommonData.MsgForDSCNotAllowConnect,
					CommonData.MsgForCancelTransfer);
		}
	}

	/**
	 * True exactly when the global WiFi_Function object is null, i.e. before a connection has set
	 * it.
	 */
	@Override
	public boolean checkIfNeedConnect()
	{
		boolean	isNeedConnect;
		WiFi_Function wifiFunc = mAppContext.getGlobalWiFi_Function();

		if( wifiFunc == null )
			isNeedConnect = true;
		else
			isNeedConnect = false;

		return isNeedConnect;
	}

	@Override
	public boolean checkIfMayQkey() { return true; }

	@Override
	public boolean checkIfNeedEnd() { return true; }

	@Override
	public boolean checkIfSetUIWaitForAllowBeforeConnect() { return false; }

	@Override
	public boolean checkIfSetUIWaitForAllowAfterConnect() { return true; }

	@Override
	public boolean checkIfNeedBlockCamera() { return true; }
}
