/*
 * Wi-Fi SD device rules: every query answers false and setHandler ignores its handler. Shared code
 * therefore skips connecting, browse-mode setup, ending and camera blocking for this type. Unlike
 * the other device types, nothing here reads application state.
 */
package com.brarovex.dcasst2.devicelogic;

import android.os.Handler;

import com.brarovex.dacsst2.apicontrol.ApiManager;

public class WifisdLogic implements DeviceLogic
{

	private static WifisdLogic mInstance = null;
	@SuppressWarnings("unused")
	private ApiManager mAPIManager;

	/**
	 * One lazily built instance; the ApiManager passed on later calls is ignored.
	 */
	public static WifisdLogic getGWifisdLogic(ApiManager aApiManager)
	{
		if ( mInstance == null )
			mInstance = new WifisdLogic(aApiManager);

		return mInstance;
	}
	
	private WifisdLogic(ApiManager aApiManager)
	{
		mAPIManager = aApiManager;
	}

	@Override
	public boolean checkIfNeedSetBrowseMode() { return false; }

	@Override
	public void setHandler(Handler handler) {}

	/**
	 * Always false, since no connection object is checked for this type.
	 */
	@Override
	public boolean checkIfNeedConnect() { return false; }

	@Override
	public boolean checkIfMayQkey() { return false; }

	@Override
	public boolean checkIfNeedEnd() { return false; }

	@Override
	public boolean checkIfSetUIWaitForAllowBeforeConnect() { return false; }

	@Override
	public boolean checkIfSetUIWaitForAllowAfterConnect() { return false; }

	@Override
	public boolean checkIfNeedBlockCamera() { return false; }
}
