/*
 * Yes/no questions each device type answers, plus handler hookup, so shared code can branch
 * without testing the type.
 */
package com.brarovex.dcasst2.devicelogic;

import android.os.Handler;

public interface DeviceLogic
{
	public boolean checkIfNeedSetBrowseMode();
	public void setHandler(Handler handler);
	public boolean checkIfNeedConnect();
	public boolean checkIfMayQkey();
	public boolean checkIfNeedEnd();
	public boolean checkIfSetUIWaitForAllowBeforeConnect();
	public boolean checkIfSetUIWaitForAllowAfterConnect();
	public boolean checkIfNeedBlockCamera();
}
