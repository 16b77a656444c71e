/*
 * Fetches a thumbnail for each object in the camera's selected set over PTP/IP, decodes it from
 * the file it was stored in under external storage, and posts the Bitmap under
 * BrowseGetThumbnailRunnable.GET_THUMBNAIL_OK. For the last selected object it then downloads part
 * of the object into an ori_part file and tracks progress in 512-byte units. Any exception ends
 * the run with a stack trace only, so the handler gets no failure message.
 */
package com.brarovex.dcasst2.runnable;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.brarovex.dcasst2.common.CommonData;
import com.brarovex.dcasst2.g2f.PTPIPFunction;
import com.brarovex.dcasst2.g2f.PTPIPObjectInfo;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class DoBrowseGetSelectedRunnable implements Runnable
{
    private Handler mHandler;
    private Bitmap mBitmap;
    private PTPIPFunction mPTPIPFunc;
    BitmapFactory.Options options = new BitmapFactory.Options();

    public DoBrowseGetSelectedRunnable(PTPIPFunction aPTPIPFunc, Handler aHandler) {
        mPTPIPFunc = aPTPIPFunc;
        mHandler = aHandler;
    }

    @Override
    public void run() {
        try {
            // The count returned when the selected handles are loaded bounds the loop, and zero or
            // less fetches nothing.
            int num = mPTPIPFunc.WiFiPTPIPBrowseGetSelectedObjectHandles();
            for ( int i = 0; i < num; i++) {
                PTPIPObjectInfo objInfo = mPTPIPFunc.WiFiPTPIPBrowseGetSelectedObjectInfo(i);
                // Uses the same naming as the other browse runnable: IMG1.JPG becomes
                // test_IMG1.JPG_thumbnial.jpg.
                String fileName = "test_" + baseName(objInfo.fileName) + "_thumbnial.jpg";
                String path = new StringBuilder(String.valueOf(CommonData.getExternalSDCardDirectory().getPath())).
                        append("/").toString();
                String thumbPath = new StringBuilder(String.valueOf(CommonData.getExternalSDCardDirectory().getPath())).
                        append("/").toString();

                mPTPIPFunc.WiFiPTPIPSetStorePath(new StringBuilder(String.valueOf(path)).append(
                        fileName).toString());
                mPTPIPFunc.WiFiPTPIPBrowseGetThumb();

                Log.i("MainActivity","WiFi_Playback_GetNormalThumb ok");

                // Cleared on each pass so that a failed decode does not resend the previous
                // object's bitmap.
                mBitmap = null;
                try {
                    FileInputStream is = new FileInputStream(new StringBuilder(
                            String.valueOf(thumbPath)).append(fileName).toString());
                    // An open or decode failure is only logged, and no message is sent for
                    // this object.
                    if (is != null) {
                        mBitmap = BitmapFactory.decodeFileDescriptor(is.getFD(), null,
                                options);
                        is.close();
                    }
                } catch (final FileNotFoundException e) {
                    e.printStackTrace();
                } catch (final IOException e) {
                    e.printStackTrace();
                }

                // decodeFileDescriptor returns null for data it cannot decode, and that case also
                // sends nothing.
                if (mBitmap != null) {
                    Message msg = mHandler.obtainMessage(BrowseGetThumbnailRunnable.GET_THUMBNAIL_OK, mBitmap);
                    mHandler.sendMessage(msg);
                }

                int downloadOffset = 0;
                // Only the last selected object is downloaded: a count of 4 downloads at i equal
                // to 3.
                if (i == num - 1) {
                    fileName = "ori_part" + baseName(objInfo.fileName) + "_thumbnial.jpg";
                    // Integer division into 512-byte blocks: 2048 bytes give 4, and anything under
                    // 512 gives 0, which skips the loop.
                    int fileSize = objInfo.objectCompressedSize / 512;
                    mPTPIPFunc.WiFiPTPIPSetStorePath(new StringBuilder(String.valueOf(path))
                            .append(fileName).toString());
                    while (downloadOffset < fileSize)
                    {
                        downloadOffset = mPTPIPFunc.WiFiPTPIPBrowseGetPartial() / 512;
                        Log.d("PTP", "downloading:" + downloadOffset + "/" + fileSize);
                        mPTPIPFunc.WiFiPTPIPCheckForCancel();
                    }
                }

    }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Text after the last slash, the whole string when there is no slash, and null for null.
     */
    private static String baseName(String name) {
        if (name == null) {
            return null;
        }
        return name.substring(name.lastIndexOf('/') + 1);
    }
}
