/*
 * Declares a Runnable with a CheckWiFiProcess field and an empty run method.
 */
package com.brarovex.dcasst2.runnable;

import com.brarovex.dcasst2.common.CheckWiFiProcess;

public class WifiRunnable implements Runnable {
	CheckWiFiProcess mCheckWiFiProcess;

	@Override
	public void run() {
	}
}
