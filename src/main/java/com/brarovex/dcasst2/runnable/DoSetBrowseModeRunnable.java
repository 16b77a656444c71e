/*
 * Switches the camera connection into PTPIP browse mode on a worker thread; a failure is only
 * printed, and no handler is notified.
 */
package com.brarovex.dcasst2.runnable;

import com.brarovex.dcasst2.g2f.PTPIPFunction;

public class DoSetBrowseModeRunnable implements Runnable {
    private PTPIPFunction mPTPIPFunc;
    
    public DoSetBrowseModeRunnable(PTPIPFunction aPTPIPFunc){
        mPTPIPFunc = aPTPIPFunc;
    }
    
	@Override
    public void run() {
        try {
            mPTPIPFunc.WiFiPTPIPBrowseMode();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
