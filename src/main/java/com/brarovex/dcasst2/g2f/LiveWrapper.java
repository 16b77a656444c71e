package com.brarovex.dcasst2.g2f;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.brarovex.dcasst2.Camera.CameraActivity;

import java.lang.ref.WeakReference;

/**
 * this class contains interface for LiveView native code.
 */
public class LiveWrapper {

	
    private final String TAG = LiveWrapper.class.getSimpleName();
    private final RtspRunnable mRtspRunnable = new RtspRunnable();
    private Thread mRtspThread = new Thread(mRtspRunnable);
	private boolean isReceivingRTSP = false ;
    static {
        System.loadLibrary("live555");
    }

    private native void initMyJNI(Object weak_this);
    native void startLiveView();
    native void stopLiveView();
    native int testRTSPClient();
    native int testRTSPGetBufferLength();
    native byte[] testRTSPGetBuffer();
    
    private class RtspRunnable implements Runnable {
        @Override
        public void run() {
            RTSPClient();
        }
    }
    /**
     * Static, so setActivity on any instance replaces the activity for all of them.
     * UpdateLiveCallback is static, so it needs no instance.
     */
    private static CameraActivity mActivity;
    private static Bitmap mBitmap = null ; 
    static BitmapFactory.Options mOptions = new BitmapFactory.Options();

    
    /**
     * Run the native RTSP client until "testRTSPClient" returns
     */
	public int RTSPClient() {
        // A weak reference does not keep this wrapper from being garbage collected.
        initMyJNI(new WeakReference<LiveWrapper>(this));
        // Options are set before the blocking native call, so every frame decoded in
        // UpdateLiveCallback uses them.
        mOptions.inPurgeable = true;
        mOptions.inInputShareable = true;
        mOptions.inJustDecodeBounds = false ;
        final int res = testRTSPClient();
		return res;
    }
    
	
	/**
	 * Get buffer length of jpg data
	 * @return length of the native jpg buffer
	 */
    public int RTSPGetBufferLength() {
        final int length = testRTSPGetBufferLength();
        return length;
    }
    
    /**
     * Stop receiving liveview
     */
    public void stopRTSP() {
    	stopLiveView();
    }
    
    /**
     * Get jpg data buffer
     * @return the native jpg buffer
     */
    public byte[] RTSPGetBuffer() {
    	final byte[] buf = testRTSPGetBuffer();
    	return buf;
    }    

    /**
     * Update activity into LiveWrapper for updateLiveCallBack
     * @param aActivity
     */
    public void setActivity(final CameraActivity aActivity) {
        mActivity = aActivity;
    }
	
    /**
     * Decode jpg to bitmap
     * Notify activity to update liveview
     * @param jpgBuffer: Raw data array
     * @param length: Length of array 
     */
    public static void UpdateLiveCallback(final byte[] jpgBuffer, final int length) {
    	// setActivity must run before the first frame arrives, or the next line throws
    	// NullPointerException. decodeByteArray returns null for undecodable data.
    	mBitmap = BitmapFactory.decodeByteArray(jpgBuffer, 0, length, mOptions);
    	mActivity.UpdateLiveCallback(mBitmap);
    }
    
    /** 
     * Stop live view
     */
    public void stopReceivingRTSP() {
    	Log.e(TAG, "stopReceivingRTSP()");
		stopLiveView();
		isReceivingRTSP = false ;
    	
		// Cleared so startRecevingRTSP builds a new Thread, because a Thread cannot be started
		// twice.
		if (null != mRtspThread) {
			mRtspThread.interrupt();
		}
    	mRtspThread = null ;
    }
    
    /**
     * Start live view
     */
    public void startRecevingRTSP() {
		
		startLiveView();
		
		if (null == mRtspThread) {
			mRtspThread = new Thread(mRtspRunnable);
		}
    	
    	// Calling this twice without stopReceivingRTSP in between throws
    	// IllegalThreadStateException.
    	mRtspThread.start();
    	isReceivingRTSP = true ;
    }
}
