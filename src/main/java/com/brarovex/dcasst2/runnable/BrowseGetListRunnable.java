/*
 * Builds a placeholder list with one map per object the PTP/IP link reports, each holding
 * folder_id 0 and file_id set to its index. The list is posted to the handler with what 10, or
 * what -10 is posted if anything throws.
 */
package com.brarovex.dcasst2.runnable;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.brarovex.dcasst2.g2f.PTPIPFunction;

import java.util.ArrayList;
import java.util.HashMap;

public class BrowseGetListRunnable implements Runnable
{
    private PTPIPFunction mPTPIPFunc;
    private Handler mHandler;

    public BrowseGetListRunnable(PTPIPFunction aPTPIPFunc, Handler aHandler) {
        mPTPIPFunc = aPTPIPFunc;
        mHandler = aHandler;
    }

    public void run() {
        try {
            ArrayList<HashMap<String, Object>> fileList = new ArrayList<HashMap<String, Object>>();
            int objNum = mPTPIPFunc.WiFiPTPIPGetObjectNumber();
            // A count of 3 gives file_id 0, 1 and 2, and a count of zero or less sends an empty
            // list.
            for (int i = 0; i < objNum; i++)
            {
                HashMap<String, Object> hMap = new HashMap<String, Object>();
                hMap.put("folder_id", 0);
                hMap.put("file_id", i);
                fileList.add(hMap);
            }
            Log.e("jasonbubu", "fileList = " + fileList);
            Message msg = mHandler.obtainMessage(10, fileList);
            mHandler.sendMessage(msg);
        } catch (Exception e) {
            e.printStackTrace();
            Message msg = mHandler.obtainMessage(-10);
            mHandler.sendMessage(msg);
        }
    }
}
