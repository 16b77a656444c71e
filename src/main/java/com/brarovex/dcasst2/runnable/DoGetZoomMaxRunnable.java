/*
 * Supplies the list of focal values to the handler under GetZoomMaxOK. When the constructor's list
 * is empty, it asks the camera for its supported focal values and sends them sorted ascending in a
 * new list. Otherwise it sends the given list unchanged, with no query or sort.
 */
package com.brarovex.dcasst2.runnable;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.brarovex.dcasst2.g2f.PTPIPFunction;

import java.util.ArrayList;
import java.util.Collections;

public class DoGetZoomMaxRunnable implements Runnable
{
	PTPIPFunction mPTPIPFunc;
	Handler mHandler;
    ArrayList<Integer> mList;

    public static final int GetZoomMaxOK = 798;

	public DoGetZoomMaxRunnable(PTPIPFunction aPTPIPFunc, Handler aHandler, ArrayList<Integer> aList)
	{
		mHandler = aHandler;
		mPTPIPFunc = aPTPIPFunc;
        mList = aList;
	}

	public void run() {
        ArrayList<Integer> mActiveFocalValueList;
        if (mList.size() == 0)
        {
            // The new list is never stored in mList, so a later run given the same empty list
            // queries the camera again.
            mActiveFocalValueList = new ArrayList<Integer>();
            int[] supportedFocalValue = mPTPIPFunc.WiFiGetSupportedFocalValueArray();
            for(int i = 0; i < supportedFocalValue.length; i++)
            {
                mActiveFocalValueList.add(supportedFocalValue[i]);
                Log.e("jason", "supportedFocalValue: i = " + i + " ,value = " + supportedFocalValue[i]);
            }

            // Sorted ascending: device values 300, 100, 200 are sent as 100, 200, 300.
            Collections.sort(mActiveFocalValueList);
            Log.e("DoGetZoomMaxRunnable", "mActiveFocalValueList = " + mActiveFocalValueList);

            Message msg = mHandler.obtainMessage(GetZoomMaxOK, mActiveFocalValueList);
            mHandler.sendMessage(msg);
        }
        else
        {
            Log.e("DoGetZoomMaxRunnable", "mActiveFocalValueList = " + mList);
            Message msg = mHandler.obtainMessage(GetZoomMaxOK, mList);
            mHandler.sendMessage(msg);
        }
	}
}
