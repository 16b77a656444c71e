/*
 * Fetches the thumbnail of the last object on the camera into a timestamp-named JPEG under
 * mFolderPath, decodes it into a Bitmap and posts it with GET_LAST_THUMBNAIL_OK. Object handles
 * are requested first unless the caller says they are already loaded. When there are no objects,
 * or the file can't be opened or read, the OK message carries a null bitmap.
 * GET_LAST_THUMBNAIL_FAIL is sent only when a camera call throws.
 */
package com.brarovex.dcasst2.runnable;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.brarovex.dcasst2.common.CommonData;
import com.brarovex.dcasst2.g2f.PTPIPFunction;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class GetLastThumbRunnable implements Runnable{
	public static final int GET_LAST_THUMBNAIL_FAIL = 21;
	public static final int GET_LAST_THUMBNAIL_OK = 20;

	private static final String TAG = "GetLastThumbRunnable";
	private final PTPIPFunction mPTPIPFunc;
	private final Handler mHandler;
	private final String mFolderPath;
	private final boolean mIsAlreadyGetObjectHandlers;
	Bitmap mBitmap = null;
	BitmapFactory.Options mBmpOptions = new BitmapFactory.Options();

	public GetLastThumbRunnable(PTPIPFunction aPTPIPFunc, Handler aHandler,
			String aFolderPath, boolean aIsAlreadyGetObjectHandlers) {
		mPTPIPFunc = aPTPIPFunc;
		mHandler = aHandler;
		mFolderPath = aFolderPath;
		mIsAlreadyGetObjectHandlers = aIsAlreadyGetObjectHandlers;
	}

	@Override
	public void run() {
		try {
			if (!mIsAlreadyGetObjectHandlers)
				mPTPIPFunc.WiFiPTPIPBrowseGetObjectHandles();

			// Zero objects gives -1, which takes the empty branch and posts OK with mBitmap still
			// null.
			int lastIndex = mPTPIPFunc.WiFiPTPIPGetObjectNumber() - 1;
			Log.e(TAG, "lastIndex = " + lastIndex);
			if (lastIndex < 0) {
				Message msg = mHandler.obtainMessage(
						GET_LAST_THUMBNAIL_OK, mBitmap);
				mHandler.sendMessage(msg);
			} else {
				Log.e(TAG, "mPTPIPFunc.WiFiPTPIPGetObjectNumber() - 1 = "
						+ lastIndex);
				String fileName = CommonData.getCurrentTimeStamp()
						+ ".jpg";
				// mFolderPath is joined directly to the file name, so it must end with a path
				// separator.
				mPTPIPFunc.WiFiPTPIPSetStorePath(mFolderPath + fileName);
				mPTPIPFunc.WiFiPTPIPGetCurrentThumbnail(0, lastIndex);

				try {
					FileInputStream is = new FileInputStream(mFolderPath
							+ fileName);
					if (is != null) {
						// mBmpOptions is a default Options instance, so the thumbnail is decoded
						// at full size with no subsampling.
						mBitmap = BitmapFactory.decodeFileDescriptor(
								is.getFD(), null, mBmpOptions);
						is.close();
					} 
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					Log.e(TAG, "FileNotFoundException path = "
							+  mFolderPath + fileName);
				} catch (IOException e) {
					e.printStackTrace();
					Log.e(TAG, "IOException");
				}

				Message msg = mHandler.obtainMessage(
						GET_LAST_THUMBNAIL_OK, mBitmap);
				mHandler.sendMessage(msg);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Message msg = mHandler.obtainMessage(GET_LAST_THUMBNAIL_FAIL);
			mHandler.sendMessage(msg);
		}
	}
}
