/*
 * Switches the camera to GPS sync mode over PTP/IP; a failure only prints a stack trace and
 * nothing is reported back.
 */
package com.brarovex.dcasst2.runnable;

import com.brarovex.dcasst2.g2f.PTPIPFunction;

public class DoGpsSyncRunnable implements Runnable
{
	private PTPIPFunction mPTPIPFunc;


	public DoGpsSyncRunnable(PTPIPFunction aPTPIPFunc)
    {
            mPTPIPFunc = aPTPIPFunc;
    }

    @Override
    public void run()
    {
    	try {
    		mPTPIPFunc.WiFiPTPIPGPSSyncMode();
    	} catch (Exception e) {
            e.printStackTrace();
        }
    }
}
