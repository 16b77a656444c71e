/*
 * G2f device rules: connection state comes from the application-wide PTPIP function object,
 * reached through the ApiManager's app helper. A null object means no connection yet. The answers
 * are fixed: set browse mode, end needed, show the wait-for-allow UI before connecting, block the
 * camera, and no Qkey. One lazily built instance serves all callers.
 */
package com.brarovex.dcasst2.devicelogic;

import android.os.Handler;

import com.brarovex.dacsst2.apicontrol.ApiManager;
import com.brarovex.dcasst2.common.ApplicationHelper;
import com.brarovex.dcasst2.g2f.PTPIPFunction;

public class G2fLogic implements DeviceLogic
{
	private static G2fLogic mInstance = null;
	private ApiManager mAPIManager;				// for get GlobalPTPIPFunction
	private ApplicationHelper mAppContext;		// for get GlobalPTPIPFunction

	/**
	 * Only the first caller's ApiManager is kept.
	 */
	public static G2fLogic getG2fLogic(ApiManager aApiManager)
	{
		if ( mInstance == null )
			mInstance = new G2fLogic(aApiManager);

		return mInstance;
	}
	
	/**
	 * The app helper is captured once here and used by every later query.
	 */
	private G2fLogic(ApiManager aApiManager)
	{
		mAPIManager = aApiManager;
		mAppContext = mAPIManager.getAppHelper();
	}

	@Override
	public boolean checkIfNeedSetBrowseMode() { return true; }

	/**
	 * Does nothing while no PTPIP function exists, and the handler is not stored, so it must be
	 * set again after connecting.
	 */
	@Override
	public void setHandler(Handler handler)
	{
		PTPIPFunction	PTPIPFunc = mAppContext.getGlobalPTPIPFunction();

		if ( PTPIPFunc != null )
			PTPIPFunc.WiFiPTPIPSetEventHandler(handler);
	}

	/**
	 * Needs a connection exactly when the global PTPIP function object is null.
	 */
	@Override
	public boolean checkIfNeedConnect()
	{
		boolean	isNeedConnect;
		PTPIPFunction	PTPIPFunc = mAppContext.getGlobalPTPIPFunction();
		
		if( PTPIPFunc == null )
			isNeedConnect = true;
		else
			isNeedConnect = false;

		return isNeedConnect;
	}

	@Override
	public boolean checkIfMayQkey() { return false; }

	@Override
	public boolean checkIfNeedEnd() { return true; }

	@Override
	public boolean checkIfSetUIWaitForAllowBeforeConnect() { return true; }

	@Override
	public boolean checkIfSetUIWaitForAllowAfterConnect() { return false; }
	
	@Override
	public boolean checkIfNeedBlockCamera() { return true; }
}
