/*
 * Downloads the start of the newest object on the camera into external storage: it scans the file
 * structure, reads how many objects each folder holds, fetches info for the last object of the
 * last folder, then requests a partial transfer of 512 and polls until it ends. Each stage is
 * started on WiFi_Function and then polled through its matching CheckStatus call. The result text
 * goes to the handler with PARTIAL_DOWNLOAD_OK or PARTIAL_DOWNLOAD_FAILED, unless setCancel(true)
 * makes the loop cancel the transfer and return without a message.
 */
package com.brarovex.dcasst2.runnable;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.brarovex.dcasst2.common.CommonData;
import com.main.Wifi.PTPIP_Structure.sPTPIP_ObjectInfo;
import com.main.Wifi.WiFi_Function.WiFi_Function;

public class DoPartialDownloadRunnable implements Runnable {
    public final static int PARTIAL_DOWNLOAD_OK = 65500;
    public final static int PARTIAL_DOWNLOAD_FAILED = -65500;
    /**
     * Volatile because setCancel can run on another thread while the polling loop in
     * partialDownloadSample reads this flag on each pass.
     */
    private volatile boolean mIsCancellingPartialDownload = false;
    private WiFi_Function mWifiFunc;
    private Handler mHandler;

    public DoPartialDownloadRunnable(WiFi_Function aWifiFunction, Handler aHandler) {
        mWifiFunc = aWifiFunction;
        mHandler = aHandler;
    }

    /**
     * Passing true both cancels the partial download on WiFi_Function and makes the polling loop
     * call WiFi_CancelTransfer and return; passing false only clears the flag.
     */
    public void setCancel(boolean isCancelling) {
        mIsCancellingPartialDownload = isCancelling;
        if (isCancelling) {
            mWifiFunc.WiFi_Playback_CancelPartialDownload();
        }
    }

    @Override
    public void run() {
        partialDownloadSample();
    }

    /**
     * Codes returned by the CheckStatus calls; any other value means the operation is still
     * running and the loop polls again.
     */
    private static final int OK_STATUS = 1;
    private static final int EXCEPTIONI_STATUS = 2;

    private void partialDownloadSample() {
        String Path;
        String thumbnialPath;
        String resultString;
        int folderNum;
        int ObjectNumInEachFolder[];
        int ret;
        long currentSize = 0;
        sPTPIP_ObjectInfo ObjectInfo;

        mWifiFunc.WiFi_Playback_Scan_File_Structure();
        // Polls without sleeping until the scan reports OK or exception; either status ends the
        // wait, and the folder counts are read next in both cases.
        while (true) {
            ret = mWifiFunc.WiFi_Playback_Scan_File_CheckStatus();
            if (ret == OK_STATUS) {
                Log.i("MainActivity", "WiFi_Playback_Scan_File_Structure ok");
                break;
            } else if (ret == EXCEPTIONI_STATUS) {
                Log.e("MainActivity", "WiFi_Playback_Scan_File_Structure exception!!");
                break;
            }
        }
        folderNum = mWifiFunc.WiFi_Playback_Scan_folder_Num();

        ObjectNumInEachFolder = mWifiFunc.WiFi_Playback_Scan_Object_Num();

        // Indexes are zero-based: folderNum - 1 picks the last folder and its count - 1 the last
        // object, e.g. 3 folders with 12 objects in the third gives (2, 11).
        mWifiFunc.WiFi_Playback_GetObjectInfo(folderNum - 1,
                ObjectNumInEachFolder[folderNum - 1] - 1);

        while (true) {
            ret = mWifiFunc.WiFi_Playback_GetObjectInfo_CheckStatus();
            if (ret == OK_STATUS) {
                Log.i("MainActivity", "WiFi_Playback_GetObjectInfo ok");
                break;
            } else if (ret == EXCEPTIONI_STATUS) {
                Log.e("MainActivity", "WiFi_Playback_GetObjectInfo exception!!");
                break;
            }
        }

        ObjectInfo = mWifiFunc.WiFi_Playback_GetFileInfo(folderNum - 1,
                ObjectNumInEachFolder[folderNum - 1] - 1);

        Log.e("MainActivity", "ObjectInfo.filename:" + ObjectInfo.filename);

        Path = CommonData.getExternalSDCardDirectory().getPath() + "/";
        thumbnialPath = CommonData.getExternalSDCardDirectory().getPath() + "/";

        mWifiFunc.SetStorePath(Path, thumbnialPath);

        String oriFileName = "ori_part" + ObjectInfo.filename + "_thumbnial.jpg";

        // Integer division for the progress text, e.g. an ObjectCompressSize of 2560000 gives
        // 2500.
        long fileSize = ObjectInfo.ObjectCompressSize / 1024;

        Log.v("MainActivity", "partial download ");
        mWifiFunc.WiFi_Playback_GetObjectPartial(folderNum - 1,
                ObjectNumInEachFolder[folderNum - 1] - 1, oriFileName, 512);

        // One Message is obtained before polling; whichever branch ends the loop fills in its
        // what, and obj is set after the loop.
        Message msg = mHandler.obtainMessage();
        while (true) {
            ret = mWifiFunc.WiFi_Playback_GetObject_CheckStatus();
            if (ret == OK_STATUS) {
                currentSize = mWifiFunc.WiFi_Playback_GetPartialProcessDataSize();
                resultString = "WiFi_Playback_GetObjectPartial ok --> " + currentSize + "/" + fileSize;
                Log.i("MainActivity", resultString);
                msg.what = PARTIAL_DOWNLOAD_OK;
                break;
            } else if (ret == EXCEPTIONI_STATUS) {
                resultString = "Download Last Thumbnail Failed";
                Log.e("MainActivity", "WiFi_Playback_GetObjectPartial exception!!");
                msg.what = PARTIAL_DOWNLOAD_FAILED;
                break;
            } else {
                // Cancel is checked only while the transfer is still running; returning here sends
                // nothing to the handler.
                if (mIsCancellingPartialDownload) {
                    mWifiFunc.WiFi_CancelTransfer();
                    return;
                }
                // Progress is logged only when the processed size changes, so the tight loop does
                // not log on every pass.
                if (currentSize != mWifiFunc.WiFi_Playback_GetPartialProcessDataSize()) {
                    currentSize = mWifiFunc.WiFi_Playback_GetPartialProcessDataSize();
                    Log.i("MainActivity", "downloading:" + currentSize + "/" + fileSize);
                }
            }
        }

        msg.obj = resultString;
        mHandler.sendMessage(msg);
    }
}
