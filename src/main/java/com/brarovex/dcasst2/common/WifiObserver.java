/*
 * Declares a Wi-Fi state check and an update taking an int code.
 */
package com.brarovex.dcasst2.common;

public interface WifiObserver
{
	public boolean checkWifiState();
	public void updateWifiState(int what);
}
