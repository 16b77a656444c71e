/*
 * Asks the camera connection for S1 focus info on a worker thread, formats its memory-full flag,
 * size and the corners of each focus frame into text, and posts that text to the handler as an
 * INIT_S1_RESULT message; when the call returns null, nothing is posted and only an error is
 * logged.
 */
package com.brarovex.dcasst2.runnable;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.main.Wifi.PTPIP_Structure.sFocusInfo;
import com.main.Wifi.WiFi_Function.WiFi_Function;

public class DoInitS1Runnable implements Runnable {
    public final static int INIT_S1_RESULT = 9999;
    private WiFi_Function mWifiFunc;
    private Handler mHandler;

    public DoInitS1Runnable(WiFi_Function aWifiFunction, Handler aHandler) {
        mWifiFunc = aWifiFunction;
        mHandler = aHandler;

    }

    @Override
    public void run() {
        initialS1Sample();
    }

    private void initialS1Sample() {
        sFocusInfo FocusInfo;
        int i;

        // The 12000 timeout is set just around WiFi_InitiateS1 and put back to 0 right after, so
        // the longer wait applies to this one call on the shared WiFi_Function.
        mWifiFunc.WiFi_SetTimeout(12000);
        FocusInfo = mWifiFunc.WiFi_InitiateS1();
        mWifiFunc.WiFi_SetTimeout(0);

        if (FocusInfo != null) {
            String resultString = " memory full:" + FocusInfo.bMemoryFull + " solution height: " + FocusInfo.height
                    + " solution width: " + FocusInfo.width + " NumberElements: "
                    + FocusInfo.NumberElements;

            // The loop runs to NumberElements, not FocusFrames.size(), so the list must hold at
            // least that many frames; e.g. NumberElements 2 appends a "frame 0" line and a "frame
            // 1" line.
            for (i = 0; i < FocusInfo.NumberElements; i++) {
                resultString += "\n frame " + i + " TopLeftX:" + FocusInfo.FocusFrames.get(i).TopLeftX
                        + " TopLeftY:" + FocusInfo.FocusFrames.get(i).TopLeftY + " BottomRightX:"
                        + FocusInfo.FocusFrames.get(i).BottomRightX + " BottomRightY:"
                        + FocusInfo.FocusFrames.get(i).BottomRightY;
            }

            Message msg = mHandler.obtainMessage(INIT_S1_RESULT);
            msg.obj = resultString;
            mHandler.sendMessage(msg);

        } else {
            Log.e("MainActivity", "WiFi_InitiateS1 exception!!");
        }
    }
}
