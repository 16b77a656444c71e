package com.brarovex.dcasst2.g2f;

import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;

/**
 * Singleton facade that turns each camera request into a queued JOB and blocks the caller until
 * onJobDone reports completion, a cancel arrives or the wait times out.
 */
public class PTPIPFunction implements IJobDoneCallback {

	private final String TAG = PTPIPFunction.class.getSimpleName();

	public static final int QUICK_VIEW_READY = 0x3013;

	public static final int ERROR = -1;

	// thread (I)
	TCPClientRunnable mTcpClientRunnable = new TCPClientRunnable(this);
	private Thread mCommandThread;

	// thread (II)
	TCPEventClientRunnable mTcpEventClientRunnable = new TCPEventClientRunnable(
			mTcpClientRunnable);
	private Thread mEventThread;

	/**
	 * All wait limits below count 100 ms sleeps: 40 is about 4 s, 60 about 6 s, 600 about 60 s.
	 */
	private final int SLEEP_TIME = 100;
	private final int SHORT_WAITING = 40;
	private final int MID_WAITING = 60;
	private final int LONG_WAITING = 600;

	private volatile boolean mIsJobDone = false;
	private volatile boolean mIsCancel = false;
	private volatile JOB mJobDone = null;
	private final JOB mWorkingJob = null;

	private static volatile PTPIPFunction mInstance = null;

	/**
	 * Get instance of PTPIPFunction
	 * 
	 * @return PTPIPFunction
	 */
	public static PTPIPFunction getInstance() {
		// Double-checked locking, so only the first caller builds the instance.
		if (mInstance == null) {
			synchronized (PTPIPFunction.class) {
				if (mInstance == null) {
					mInstance = new PTPIPFunction();
				}
			}
		}
		return mInstance;
	}

	/**
	 * close PTPIPFunction
	 * 
	 */
	private static void clear() {
		// Dropping the instance makes the next getInstance build a fresh object with new runnables
		// and a cleared cancel flag.
		if (mInstance != null) {
			synchronized (PTPIPFunction.class) {
				if (mInstance != null) {
					mInstance = null;
				}
			}
		}
	}

	/**
	 * Constructor of PTPIPFunction
	 * 
	 */
	private PTPIPFunction() {

	}

	/**
	 * Start the command thread and prepare the event thread
	 * 
	 */
	public void WiFiAPInit() {
		Log.d("PTP", "WiFiAPInit");
		// The command thread is created and started only once. The event thread is only created
		// here and is started by WiFiPTPIPInit.
		if (mTcpClientRunnable == null) {
			mTcpClientRunnable = new TCPClientRunnable(this);
		}
		if (mCommandThread == null) {
			mTcpClientRunnable.setIsRunning(true);
			mCommandThread = new Thread(mTcpClientRunnable);
			mCommandThread.start();
		}
		if (mEventThread == null) {
			mEventThread = new Thread(mTcpEventClientRunnable);
		}
	}

	/**
	 * Add Job for WiFi
	 * 
	 * @param aJob
	 * @throws Exception
	 */
	private void WiFiPTPIPAddJob(JOB aJob) throws Exception {
		Log.d("PTP", "Add job -- " + aJob.toString());
		if (aJob != null) {
			// waitJobDone returns once onJobDone sets this flag back to true.
			mIsJobDone = false;
			mTcpClientRunnable.addJob(aJob);

			// Connection, session and mode-change jobs get the 60 s limit, S1 gets 6 s and every
			// other job gets 4 s.
			if (aJob == JOB.JOB_SETMODE_GPSSYNC
					|| aJob == JOB.JOB_SETMODE_BROWSE
					|| aJob == JOB.JOB_SETMODE_CONTROL || aJob == JOB.JOB_INIT
					|| aJob == JOB.JOB_OPENSESSION
					|| aJob == JOB.JOB_SET_ZOOM_MODE
					|| aJob == JOB.JOB_CONNECT) {
				waitJobDone(LONG_WAITING, aJob);
			} else if (aJob == JOB.JOB_INITIATES1) {
				waitJobDone(MID_WAITING, aJob);
			} else {
				waitJobDone(SHORT_WAITING, aJob);
			}
		}
	}

	/**
	 * Wait Job
	 * 
	 * @param aWaitThreshold
	 * @throws Exception
	 */
	private void waitJobDone(int aWaitThreshold, JOB job) throws Exception {
		int count = 0;
		while (true) {
			// The done flag is checked before sleeping, so a finished job returns without any
			// delay.
			if (mIsJobDone && mJobDone == job) {
				return;
			}

			Thread.sleep(SLEEP_TIME);
			count++;

			// Cancel is checked before the timeout, so a cancel on the last tick is reported as a
			// cancel. Once cancel() is called, every later wait throws until start() clears the
			// flag.
			if (mIsCancel) {
				throw new Exception("cancel " + job);
			}

			if (count >= aWaitThreshold) {
				throw new Exception("time out " + job);
			}
		}
	}

	/**
	 * Initiate WiFi PTPIP
	 * 
	 * @throws Exception
	 * 
	 */
	public boolean WiFiPTPIPInit() throws Exception {
		Log.d("PTP", "WiFiPTPIPInit");
		WiFiPTPIPAddJob(JOB.JOB_CONNECT);
		WiFiPTPIPAddJob(JOB.JOB_INIT);
		// If the camera rejects init, no event thread is started and no session is opened.
		if (!CentralizedDataStorage.getInstance().getInitSuccess()) {
			return false;
		}

		// A Thread can be started only once, so an event thread that was already used is replaced
		// by a new one on the same runnable.
		if (mEventThread.getState() != Thread.State.NEW) {
			mEventThread.interrupt();
			mEventThread = null;
			mEventThread = new Thread(mTcpEventClientRunnable);
		}

		mEventThread.start();
		// The session is opened only after the event channel reports it is ready.
		mTcpClientRunnable.waitInitEventReady();
		Log.d("PTP", "mTcpClientRunnable.waitInitEventReady is ok...");

		WiFiPTPIPAddJob(JOB.JOB_OPENSESSION);
		return true;
	}

	/**
	 * Change WiFi PTPIP to browse mode
	 * 
	 * @throws Exception
	 * 
	 */
	public void WiFiPTPIPBrowseMode() throws Exception {
		Log.d("PTP", "WiFiPTPIPBrowseMode");
		WiFiPTPIPAddJob(JOB.JOB_SETMODE_BROWSE);
	}

	/**
	 * Complete current WiFi PTPIP job
	 * 
	 * @throws Exception
	 * 
	 */
	public void WiFiPTPIPComplete() throws Exception {
		Log.d("PTP", "WiFiPTPIPComplete");
		WiFiPTPIPAddJob(JOB.JOB_COMPLETE);
	}

	/**
	 * Change WiFi PTPIP to control mode
	 * 
	 * @throws Exception
	 * 
	 */
	public void WiFiPTPIPControlMode() throws Exception {
		Log.d("PTP", "WiFiPTPIPControlMode");
		WiFiPTPIPAddJob(JOB.JOB_SETMODE_CONTROL);
	}

	/**
	 * Start WiFi PTPIP Download
	 * 
	 * @throws Exception
	 * 
	 */
	public void WiFiPTPIPStartDownload(int aNumberOfSelectedImage)
			throws Exception {
		Log.d("PTP", "WiFiPTPIPStartDownload");
		// Parameters are set on the runnable before the job is queued, and results are read only
		// after the wait returns.
		mTcpClientRunnable.setNumOfSelectedImages(aNumberOfSelectedImage);
		WiFiPTPIPAddJob(JOB.JOB_START_DOWNLOAD);
	}

	/**
	 * get WiFi PTPIP Object Handles
	 * 
	 * @throws Exception
	 * 
	 */
	public void WiFiPTPIPBrowseGetObjectHandles() throws Exception {
		Log.d("PTP", "WiFiPTPIPBrowseGetObjectHandles");
		WiFiPTPIPAddJob(JOB.JOB_BROWSE_GETOBJECTHANDLES);
	}

	/**
	 * get WiFi PTPIP Selected Object Handles
	 * 
	 * @throws Exception
	 * 
	 */
	public int WiFiPTPIPBrowseGetSelectedObjectHandles() throws Exception {
		Log.d("PTP", "WiFiPTPIPBrowseGetSelectedObjectHandles");
		WiFiPTPIPAddJob(JOB.JOB_BROWSE_GETSELECTEDOBJECTHANDLES);
		return mTcpClientRunnable.getSelectedObjectNumber();
	}

	public PTPIPObjectInfo WiFiPTPIPBrowseGetObjectInfo(int index)
			throws Exception {
		Log.d("PTP", "WiFiPTPIPBrowseGetObjectInfo");
		mTcpClientRunnable.setCurrentObjectIndex(index);
		WiFiPTPIPAddJob(JOB.JOB_BROWSE_GETOBJECTINFO);
		return mTcpClientRunnable.getCurrentObjectInfo();
	}

	public PTPIPObjectInfo WiFiPTPIPBrowseGetSelectedObjectInfo(int index)
			throws Exception {
		Log.d("PTP", "WiFiPTPIPBrowseGetSelectedObjectInfo");
		mTcpClientRunnable.setSelectedObjectIndex(index);
		WiFiPTPIPAddJob(JOB.JOB_BROWSE_GETOBJECTINFO);
		return mTcpClientRunnable.getCurrentObjectInfo();
	}

	/**
	 * get Object Number
	 * 
	 * @throws Exception
	 * 
	 */
	public int WiFiPTPIPGetObjectNumber() throws Exception {
		Log.d("PTP", "WiFiPTPIPGetObjectNumber");
		return CentralizedDataStorage.getInstance().getObjectNumber();
	}

	/**
	 * set store path
	 * 
	 * @throws Exception
	 * 
	 */
	public void WiFiPTPIPSetStorePath(String path) throws Exception {
		Log.d("PTP", "WiFiPTPIPSetStorePath");
		mTcpClientRunnable.setStorePath(path);
	}

	public void WiFiPTPIPBrowseGetThumb() throws Exception {
		Log.d("PTP", "WiFiPTPIPBrowseGetThumb");
		WiFiPTPIPAddJob(JOB.JOB_BROWSE_GETTHUMB);
	}

	public int WiFiPTPIPGetResponseCode() {
		Log.d("PTP", "WiFiPTPIPGetResponseCode");
		return mTcpClientRunnable.getResponseCode();
	}

	/**
	 * get partial of the image set a parameter for BROWSE_GETPARTIAL
	 * 
	 * @throws Exception
	 */
	public int WiFiPTPIPBrowseGetPartial() throws Exception {
		Log.d("PTP", "WiFiPTPIPBrowseGetPartial");
		WiFiPTPIPAddJob(JOB.JOB_BROWSE_GETPARTIAL);
		return mTcpClientRunnable.getReceivedSize();
	}

	/**
	 * set cancel operation flag and notify this job is under canceling process.
	 * 
	 * @throws Exception
	 */
	public void WiFiPTPIPCancel() throws Exception {
		Log.d("PTP", "WiFiPTPIPCancel");
		// The cancel flag is set on the runnable before the CANCEL job is queued.
		mTcpClientRunnable.setCancelOperation();
		WiFiPTPIPAddJob(JOB.JOB_CANCEL);
	}

	/**
	 * get notification for job is under canceling process. after job cancel
	 * notify, u can handling the close ptp connection process or do another
	 * thing.
	 * 
	 * @return false: canceling process is not finished yet. (must wait.) true:
	 *         canceling process is finished.
	 */
	public boolean WiFiPTPIPCheckForCancel() {
		Log.d("PTP", "WiFiPTPIPCheckForCancel");
		return mTcpClientRunnable.checkForCancel();
	}

	/**
	 * Change WiFi PTPIP to GPS Sync mode
	 * 
	 * @throws Exception
	 * 
	 */
	public void WiFiPTPIPGPSSyncMode() throws Exception {
		Log.d("PTP", "WiFiPTPIPGPSSyncMode");
		WiFiPTPIPAddJob(JOB.JOB_SETMODE_GPSSYNC);
		// If the mode switch throws, the date and time are never sent.
		WiFiPTPIPAddJob(JOB.JOB_SET_DATETIME);
	}

	/**
	 * send GPX file to camera
	 * 
	 * @param path
	 * @param fileName
	 * @throws Exception
	 */
	public void WiFiPTPIPGPSSyncSendGPX(String path, String fileName)
			throws Exception {
		Log.d("PTP", "WiFiPTPIPGPSSyncSendGPX");
		mTcpClientRunnable.setGPXFileName(path, fileName);
		WiFiPTPIPAddJob(JOB.JOB_GPS_SENDGPX);
	}

	/**
	 * check alive of the connection
	 * 
	 * 
	 * @return true: connection is OK.
	 * @throws Exception when the probe fails
	 */
	public boolean WiFiPTPIPCheckAlive() throws Exception {
		Log.d("PTP", "WiFiPTPIPCheckAlive");
		// Always returns true. A failed or timed-out probe is reported only by the exception.
		WiFiPTPIPAddJob(JOB.JOB_PROBE);
		return true;
	}

	public void WiFiPTPIPEnd() throws Exception {
		Log.d("PTP", "WiFiPTPIPEnd");
		// Errors from closing are only logged. exit() runs in every case.
		try {
			WiFiPTPIPAddJob(JOB.JOB_CLOSESESSION);
			WiFiPTPIPAddJob(JOB.JOB_END);
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			exit();
		}
	}

	/**
	 * set FriendlyName
	 * 
	 */
	public void WiFiPTPIPSetFriendlyName(String name) {
		Log.d("PTP", "WiFiPTPIPSetFriendlyName");
		mTcpClientRunnable.setFriendlyName(name);
	}

	/**
	 * set Handler
	 * 
	 */
	public void WiFiPTPIPSetEventHandler(Handler handler) {
		Log.d("PTP", "WiFiPTPIPSetEventHandler");
		CentralizedDataStorage.getInstance().setHandler(handler);
	}

	/**
	 * close PTPIPFunction
	 * 
	 */
	public void exit() {
		Log.d("PTP", "exit()");
		// Cancel first so any caller still blocked in waitJobDone throws instead of waiting out
		// its limit.
		cancel();
		if (mTcpClientRunnable != null) {
			mTcpClientRunnable.end();
			mTcpClientRunnable = null;
		}
		if (mTcpEventClientRunnable != null) {
			mTcpEventClientRunnable.end();
			mTcpEventClientRunnable = null;
		}
		mCommandThread = null;
		mEventThread = null;
		clear();
	}

	/**
	 * Send Initiate Capture Cmd
	 * 
	 */
	public void WiFiPTPIPInitiateCapture() throws Exception {
		Log.d("PTP", "WiFiPTPIPInitiateCapture()");
		// The count is read before the capture and is only logged.
		int objnum1 = CentralizedDataStorage.getInstance().getObjectNumber();
		WiFiPTPIPAddJob(JOB.JOB_INITIATECAPTURE);
		Log.d("tester", "before = " + objnum1);

	}

	/**
	 * Send Initiate S1 Cmd
	 * 
	 */
	public void WiFiPTPIPInitiateS1() throws Exception {
		Log.d("PTP", "WiFiPTPIPInitiateS1()");
		WiFiPTPIPAddJob(JOB.JOB_INITIATES1);
	}

	/**
	 * Get Flash Mode List
	 * 
	 */
	public void WiFiPTPIPGetFlashModeList() throws Exception {
		Log.d("PTP", "WiFiPTPIPGetFlashModeList()");
		WiFiPTPIPAddJob(JOB.JOB_GET_FLASH_MODE_LIST);
	}

	/**
	 * Set Flash Mode
	 * 
	 * @param index
	 * 
	 */
	public void WiFiSetFlashMode(int index) throws Exception {
		Log.d("PTP", "WiFiSetFlashMode()");
		mTcpClientRunnable.setFlashMode(index);
		WiFiPTPIPAddJob(JOB.JOB_SET_FLASH_MODE);
	}

	/**
	 * Set Focal Value
	 * 
	 * @throws Exception
	 * 
	 */
	public void WiFiSetFocalValue(int aFocalValue) throws Exception {
		mTcpClientRunnable.setFocalValue(aFocalValue);
		WiFiPTPIPAddJob(JOB.JOB_SET_ZOOM_MODE);
	}

	/**
	 * Stop RTSP
	 * 
	 * @throws Exception
	 * 
	 */
	public void WiFiStopRTSP() throws Exception {
		Log.d("PTP", "WiFiStopRTSP()");
		WiFiPTPIPAddJob(JOB.JOB_STOP_RTSP);
	}

	/**
	 * Set Focus Mode
	 * 
	 * @throws Exception
	 * 
	 */
	public void WiFiSetAutoFocusMode() throws Exception {
		Log.d("PTP", "WiFiSetAutoFocusMode()");
		WiFiPTPIPAddJob(JOB.JOB_SET_AUTO_FOCUS);
	}

	/**
	 * Get supported focal value list array
	 * 
	 * 
	 */
	public int[] WiFiGetSupportedFocalValueArray() {
		Log.d("PTP", "WiFiGetSupportedFocalValueArray()");
		Property property = mTcpClientRunnable.mPropertyMap.get(20488);
		// This is the array held by the Property, not a copy, so changes made by the caller are
		// visible to it.
		int[] resultArray = property.getSupportedValue();
		return resultArray;
	}

	/**
	 * Get Current Object Thumbnail (JPEG array)
	 * 
	 * @throws Exception
	 * 
	 */
	public void WiFiPTPIPGetCurrentThumbnail(int aFolderIndex, int aImageIndex)
			throws Exception {
		Log.d("PTP", "WiFiPTPIPGetCurrentThumbnail() " + aImageIndex);
		CentralizedDataStorage.getInstance().setFolderIndex(aFolderIndex);
		CentralizedDataStorage.getInstance().setObjectThumbIndex(aImageIndex);
		WiFiPTPIPAddJob(JOB.JOB_GET_THUMB_BY_INDEX);
	}

	/**
	 * Get Current Number of Folders
	 */
	public int WiFiGetFolderNumber() {
		return mTcpClientRunnable.getFolderNumber();
	}

	/**
	 * Get the latest small picture to do background task
	 * 
	 */
	public Bitmap getLastestSmallPicture() {
		return CentralizedDataStorage.getInstance().getLastestQuickView();
	}

	@Override
	public void cancel() {
		mIsCancel = true;
	}

	@Override
	public void start() {
		mIsCancel = false;
	}

	@Override
	public void onJobDone(JOB aJob) {
		mJobDone = aJob;
		mIsJobDone = true;
		Log.d("PTP", "onJobDone(" + aJob.toString() + ")");
	}
}
