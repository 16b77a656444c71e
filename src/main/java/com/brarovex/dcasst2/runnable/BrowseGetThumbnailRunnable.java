/*
 * Fetches thumbnails for up to the last 11 objects on the camera over PTP/IP. Each thumbnail is
 * stored under the external storage directory, read back from that same path and decoded into
 * mBitmap, and then GET_THUMBNAIL_OK is sent with no payload. At the second-to-last object the run
 * also downloads part of that object into an ori_part file and tracks progress in 512-byte units.
 * Object handles are loaded first, and any exception ends the whole loop with only a stack trace.
 */
package com.brarovex.dcasst2.runnable;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;

import com.brarovex.dcasst2.common.CommonData;
import com.brarovex.dcasst2.g2f.PTPIPFunction;
import com.brarovex.dcasst2.g2f.PTPIPObjectInfo;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class BrowseGetThumbnailRunnable implements Runnable
{
    /**
     * DoBrowseGetSelectedRunnable reuses this code, but it attaches the Bitmap as the message
     * object.
     */
    public static final int GET_THUMBNAIL_OK = 20;
    private Handler mHandler;
    private PTPIPFunction mPTPIPFunc;
    Bitmap mBitmap = null;
    BitmapFactory.Options mBmpOptions = new BitmapFactory.Options();


    public BrowseGetThumbnailRunnable(PTPIPFunction aPTPIPFunc, Handler aHandler) {
        mPTPIPFunc = aPTPIPFunc;
        mHandler = aHandler;
    }

    public void run() {
        try {
            mPTPIPFunc.WiFiPTPIPBrowseGetObjectHandles();
            // Starts 11 below the count, or at 0, so it covers up to the last 11 objects. For
            // example, a count of 20 gives indices 9 to 19. The count is re-read on each pass.
            for (int i = Math.max(0, mPTPIPFunc.WiFiPTPIPGetObjectNumber() - 11); i < mPTPIPFunc.WiFiPTPIPGetObjectNumber(); i++) {
                PTPIPObjectInfo objInfo = mPTPIPFunc.WiFiPTPIPBrowseGetObjectInfo(i);
                // An object named DCIM/IMG1.JPG is stored as test_IMG1.JPG_thumbnial.jpg, and a
                // null name becomes test_null_thumbnial.jpg.
                String fileName = "test_" + baseName(objInfo.fileName) + "_thumbnial.jpg";
                // The write path and the read path are built the same way, so the file opened
                // below is the one the thumbnail fetch was pointed at.
                String path = new StringBuilder(String.valueOf(CommonData.getExternalSDCardDirectory().getPath())).
                        append("/").toString();
                String thumbPath = new StringBuilder(String.valueOf(CommonData.getExternalSDCardDirectory().getPath())).
                        append("/").toString();

                mPTPIPFunc.WiFiPTPIPSetStorePath(new StringBuilder(String.valueOf(path)).append(
                        fileName).toString());
                mPTPIPFunc.WiFiPTPIPBrowseGetThumb();
                try {
                    FileInputStream is = new FileInputStream(new StringBuilder(
                            String.valueOf(thumbPath)).append(fileName).toString());
                    if (is != null) {
                        mBitmap = BitmapFactory.decodeFileDescriptor(is.getFD(), null,
                                mBmpOptions);
                        is.close();
                    }
                } catch (final FileNotFoundException e) {
                    e.printStackTrace();
                } catch (final IOException e) {
                    e.printStackTrace();
                }

                // Sent even when opening or decoding failed, because the message only signals that
                // one object was handled.
                mHandler.sendEmptyMessage(GET_THUMBNAIL_OK);
                // The count is read again here, so a count of 20 downloads at i equal to 18. A
                // count of 1 never matches, because i stays 0.
                if (i == mPTPIPFunc.WiFiPTPIPGetObjectNumber() - 2) {
                    mPTPIPFunc.WiFiPTPIPStartDownload(1);
                    objInfo = mPTPIPFunc.WiFiPTPIPBrowseGetObjectInfo(i);
                    fileName = "ori_part" + baseName(objInfo.fileName) + "_thumbnial.jpg";
                    // Integer division into 512-byte blocks turns 1500 bytes into 2, and any size
                    // under 512 gives 0, so the download loop is skipped.
                    int fileSize = objInfo.objectCompressedSize / 512;
                    mPTPIPFunc.WiFiPTPIPSetStorePath(new StringBuilder(String.valueOf(path))
                            .append(fileName).toString());
                    int downloadOffset = 0;
                    while (downloadOffset < fileSize)
                    {
                        // Each pass converts the running byte total from the partial fetch into
                        // blocks and checks for a cancel before the next comparison.
                        downloadOffset = mPTPIPFunc.WiFiPTPIPBrowseGetPartial() / 512;
                        Log.d("PTP", "downloading:" + downloadOffset + "/" + fileSize);
                        mPTPIPFunc.WiFiPTPIPCheckForCancel();
                    }
                    mPTPIPFunc.WiFiPTPIPComplete();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps the text after the last slash and returns the whole string when there is none, because
     * lastIndexOf gives -1. Null passes through.
     */
    private static String baseName(String name) {
        if (name == null) {
            return null;
        }
        return name.substring(name.lastIndexOf('/') + 1);
    }

}
