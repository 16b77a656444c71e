/*
 * Runs the command side of a camera control link on its own thread. Callers enqueue JOB values
 * with addJob; run takes them in order, turns each into framed packets on a TCP socket, waits for
 * the camera's reply, and reports the job done through IJobDoneCallback. operationRequest opens a
 * transaction, and sendData or sendFile adds an outbound data phase under the same transaction ID.
 * waitOperationResponse collects any inbound data phase, hands it to openData for parsing, and
 * stops at the operation response. Job inputs and parsed results (storage ID, handle lists,
 * indices, current object, store path, transaction counter) live in the CentralizedDataStorage
 * singleton, which the setters here fill before a job is queued.
 */
package com.brarovex.dcasst2.g2f;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Message;
import android.util.Log;
import android.util.SparseArray;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Implements IEventG2fCallback so the event channel can push work. onEventIncoming only enqueues
 * jobs, and all socket I/O happens on the thread running run. One instance owns one command
 * socket: initSocket replaces its reader and writer, and end drops them.
 */
public class TCPClientRunnable implements Runnable, IEventG2fCallback {
	private final String TAG = TCPClientRunnable.class.getSimpleName();
    public  static final String SERVER_IP = "";
    public  static final int SERVER_PORT = 15740;

    static final int TIMEOUT = 65000;       // socket timeout for incoming Packet in milisecond
    static final int TIMEOUT_PROBE = 10000; // socket timeout for incoming Probe Response in milisecond
    /**
     * Set by the worker thread: 1 on init ack, 2 on init fail, 0 on JOB_END. It is volatile so
     * other threads polling it see the update, and static so all instances share it.
     */
    public static volatile int initCmdReady = 0;     // 0: init, 1: ready, 2: init failed
    
	private Socket mSocket;
	private BufferedInputStream mBufInputStream;
	private BufferedOutputStream mBufOutputStream;
	/**
	 * Cleared by end or by setIsRunning(false). run and waitInitEventReady test it on each pass,
	 * so the worker finishes its current step before it exits.
	 */
	private volatile boolean isRunning = true;
	/**
	 * The job at the head of the queue, copied by run before handleQueueJob switches on it.
	 */
	private JOB mJob = JOB.JOB_SLEEP;
	/**
	 * A job stays at the head while it executes, because run peeks first and polls only after the
	 * handler returns. A caller adding jobs therefore only appends behind the one in progress.
	 * Clearing the queue is how end and the error path stop further work.
	 */
	private final BlockingQueue<JOB> mJobQueue = new LinkedBlockingQueue<JOB>();
	private final IJobDoneCallback mJobDoneCallback;
    /**
     * Sent in the init command request; change it with setFriendlyName before the JOB_INIT job
     * runs.
     */
    private String mFriendlyName = "BenQ Camera App";
    
    /**
     * Byte offset into the current object for the next GET_PARTIAL_OBJECT request. It grows by the
     * first parameter of each partial response and resets to 0 when new object info is parsed.
     * Being static, every instance shares one value.
     */
    private static int partialGotByte = 0;
    /**
     * 524288 bytes. It is the most requested per partial read, and the size of each non-final data
     * packet that sendData and sendFile write.
     */
    private final int PARTIAL_MAX_BYTE = 512 * 1024;

    /**
     * Directory and file name of the GPX file that toSendGPX reads. Set both with setGPXFileName
     * before queueing JOB_GPS_SENDGPX, because the path is built as directory + "/" + name.
     */
    private String mGpxPath = null;
    private String mGpxFileName = null;

	// property list
	private final Property<Integer> mFunctionalMode = new Property<Integer>();
	private final Property<Integer> mFocalLength 	= new Property<Integer>();
	private final Property<Integer> mFlashMode 		= new Property<Integer>();
	private final Property<String> mDateTime 		= new Property<String>();

	/**
	 * Maps a property code to the Property object that openData updates. Device info marks listed
	 * codes as enabled, and property descriptions fill in default, current, enumerated or ranged
	 * values. Codes not in this map are skipped in both places.
	 */
	Map<Integer, Property> mPropertyMap = new HashMap<Integer, Property>();

	// Constructor
	public TCPClientRunnable(final IJobDoneCallback aOnJobDoneCallback) {
		super();

		// initialize property list (functional mode, focal length, flash mode, date time)
		mFunctionalMode.setCode(DevicePropertyCode.FUNCTIONAL_MODE);
		mFocalLength.setCode(DevicePropertyCode.FOCAL_LENGTH);
		mFlashMode.setCode(DevicePropertyCode.FLASH_MODE);
		mDateTime.setCode(DevicePropertyCode.DATE_TIME);

		mPropertyMap.put(DevicePropertyCode.FUNCTIONAL_MODE, mFunctionalMode);
		mPropertyMap.put(DevicePropertyCode.FOCAL_LENGTH, mFocalLength);
		mPropertyMap.put(DevicePropertyCode.FLASH_MODE, mFlashMode);
		mPropertyMap.put(DevicePropertyCode.DATE_TIME, mDateTime);

		this.mJobQueue.clear();
		this.mJobDoneCallback = aOnJobDoneCallback;
	}

	/**
	 * Opens the command connection. Any previous socket is first shut down and closed under its
	 * own monitor, so a reconnect does not leave the old one open. Every other method reads and
	 * writes only through the two buffered streams created here. A lookup or connect failure
	 * throws, and run turns that into a cancel.
	 */
	public synchronized void initSocket() throws Exception {
		Log.d("", "C: entering initSocket()");
		
		InetAddress serverAddr = InetAddress.getByName(SERVER_IP);

		if (null != mSocket) {
			synchronized (mSocket) {
				mSocket.shutdownOutput();
				mSocket.shutdownInput();
				mSocket.close();
			}

			mSocket = null;
		}

		Log.d("", "C: Connecting...");
		mSocket = new Socket(serverAddr,SERVER_PORT);
		// With this timeout, any blocking read that sees no data for 65 s throws. Inside run that
		// counts as an error, which clears the queue and calls cancel.
		mSocket.setSoTimeout(TIMEOUT);	// 65sec
		
		mBufInputStream = new BufferedInputStream(mSocket.getInputStream());
		mBufOutputStream = new BufferedOutputStream(mSocket.getOutputStream());
		
		Log.d("", "C: leaving initSocket()");
	}

	/**
	 * Stops the worker: clears pending jobs, then flushes and closes the streams and the socket.
	 * The finally block drops all three references and clears isRunning, so run exits after its
	 * current pass even when closing throws.
	 */
	public void end() {
		try {
			// clear job to leave waiting state
			this.mJobQueue.clear();

			mBufOutputStream.flush();
			mBufInputStream.close();
			mBufOutputStream.close();

			if (null != mSocket) {
				synchronized (mSocket) {
					mSocket.close();
				}
			}
		} catch (IOException ioe) {
			ioe.printStackTrace();
			Log.d("", "C : Exception on ending");
		} finally {
			this.isRunning = false;
			mBufInputStream = null;
			mBufOutputStream = null;
			mSocket = null;
		}
	}
	
	/**
	 * Worker loop. While isRunning, it runs the head job, removes it only after the handler
	 * returns, and reports it to the callback unless it is JOB_SLEEP. Then defaultParsing reads
	 * one unsolicited packet, so between jobs the thread blocks on the socket up to its read
	 * timeout. Any exception from a job or from parsing empties the queue and calls cancel, so
	 * queued follow-up jobs are dropped rather than run against a broken stream.
	 */
	@Override
	public void run() {

		while (isRunning) {
			try {
				this.mJob = this.mJobQueue.peek();

				if (null != this.mJob) {
					// handle job
					handleQueueJob();

					final JOB doneJob = this.mJobQueue.poll();

					if ( doneJob != JOB.JOB_SLEEP) {
						Log.d("", "doneJob: " + doneJob.toString());
						// notify socket
						this.mJobDoneCallback.onJobDone(doneJob);
					}
				}
	
				defaultParsing();
			} catch (Exception e) {
				Log.d("", "C: Error", e);
				// clear job
				this.mJobQueue.clear();
				// notify socket
				this.mJobDoneCallback.cancel();
			}
		}
	}

	/**
	 * Dispatches the head job to its protocol sequence; each handler blocks until the camera's
	 * response arrives, or throws. JOB_SLEEP and JOB_END return early and skip the done log.
	 * JOB_END only resets the init flags of this runner and of the event channel; it does not
	 * touch the socket.
	 */
	private void handleQueueJob() throws Exception {
		switch (this.mJob) {
		case JOB_SLEEP:
			// The pause keeps a queue of sleep jobs from spinning, and the parse after it services
			// any packet the camera sent on its own.
			Thread.sleep(40);

			defaultParsing();
			return;
		case JOB_CONNECT:
			Log.d("", "JOB_CONNECT ing");
			initSocket();
			Log.d("", "JOB_CONNECT done");
			break;
		case JOB_INIT:
			initCmdRequest();
			break;
		case JOB_END:
			initCmdReady = 0;
			TCPEventClientRunnable.initEventReady = false;
			return;
		case JOB_OPENSESSION:
			toOpenSession();
			break;
		case JOB_CLOSESESSION:
			toCloseSession();
			break;
		case JOB_SETMODE_BROWSE:
			toSetBrowseMode();
			break;
		case JOB_SETMODE_CONTROL:
			toSetControlMode();
			break;
		case JOB_SETMODE_GPSSYNC:
			toSetGpsSyncMode();
			break;
		case JOB_BROWSE_GETOBJECTHANDLES:
			toBrowseGetObjectHandles();
			break;
		case JOB_BROWSE_GETSELECTEDOBJECTHANDLES:
			toBrowseGetSelectedObjectHandles();
			break;
		case JOB_BROWSE_GETOBJECTINFO:
			toBrowseGetObjectInfo();
			break;
		case JOB_BROWSE_GETTHUMB:
			toBrowseGetThumb();
			break;
		case JOB_BROWSE_GETPARTIAL:
			toBrowseGetPartial();
			break;
		case JOB_CANCEL:
			toCancel();
			break;
		case JOB_SET_DATETIME:
			toSetDateTime();
			break;
		case JOB_GPS_SENDGPX:
			toSendGPX();
			break;
		case JOB_PROBE:
		    toProbe();
			break;
		case JOB_INITIATECAPTURE:
			toInitiateCapture();
			break;
		case JOB_INITIATES1:
			toInitiateS1();
			break;
		case JOB_GET_FLASH_MODE_LIST:
			toGetFlashModeList();
			break;
		case JOB_SET_FLASH_MODE:
			toSetFlashMode();
			break;
		case JOB_SET_ZOOM_MODE:
			toSetZoomMode();
			break;
		case JOB_STOP_RTSP:
			toStopRtsp();
			break;
		case JOB_SET_AUTO_FOCUS:
			toSetAutoFocus();
			break;
		case JOB_START_DOWNLOAD:
			toStartDownload();
			break;
		case JOB_COMPLETE:
			toCompleteDownload();
			break;
		case JOB_GET_THUMB_BY_INDEX:
			toGetThumbByIndex();
			break;
		case JOB_GET_QUICKVIEW_IMAGE_OBJECT:
			toGetQuickViewImageObject();
			break;
		default:
			defaultParsing();
			break;
		}

		Log.d("", "job done");
	}

	/**
	 * Requests the quick-view image. openData decodes the data phase into a Bitmap and posts it to
	 * the UI Handler.
	 */
	private void toGetQuickViewImageObject() throws Exception {
		short opCode = OPERATION.GET_QUICKVIEW_IMAGE_OBJECT;

		this.operationRequest(opCode, 0, 0, 0, 0, 0, 0);
		waitOperationResponse(DATA.DATA_QUICKVIEW_IMAGE_OBJECT);
	}

	/**
	 * Answers a probe request from the camera with a bare 8-byte header: byte 0 sets the length
	 * field to 8, byte 4 sets the type field, and the other bytes stay zero. Does nothing when no
	 * output stream exists.
	 */
	private void processProbe() throws Exception {
		Log.d("", "C: sending a probe req packet");

		if( null == mBufOutputStream )
		    return;

		byte[] data = new byte[8];
		data[0] = 8;
		data[4] = 14;

		mBufOutputStream.write(data, 0, 8);
		mBufOutputStream.flush();	
	}
	/**
	 * Auto-download thumbnail fetch: requests the thumbnail for the handle stored at
	 * objectThumbIndex in the shared handle list, and openData writes it to the file store path. A
	 * negative object or folder index throws, ending the job through run's error path. An index
	 * with no stored handle sends nothing, and the job still completes.
	 */
	private void toGetThumbByIndex() throws Exception {
		// auto download job
		int objectIndex = CentralizedDataStorage.getInstance().getObjectThumbIndex();
		int folderIndex = CentralizedDataStorage.getInstance().getFolderIndex();
		
		if (objectIndex < 0 || folderIndex < 0) {
		    throw new Exception("invalid index value with index = " + objectIndex);
		}
		
		SparseArray<byte[]> mObjectHandleList = CentralizedDataStorage.getInstance().getObjectHandleList();
		byte[] objectHandle = mObjectHandleList.get(objectIndex);
		if (objectHandle != null) {
	        short opCode = OPERATION.GET_THUMB;
			this.operationRequest(opCode, 0, Utility.leByte2int(objectHandle), 0, 0, 0, 0);
			this.waitOperationResponse(DATA.DATA_THUMB);
		}
	}

	/**
	 * Sends COMPLETE_COMMAND without waiting for a response, so any reply is left for
	 * defaultParsing or the next wait loop.
	 */
	private void toCompleteDownload() throws Exception {
		short opCode = OPERATION.COMPLETE_COMMAND;
		
		this.operationRequest(opCode, 0, 0, 0, 0, 0, 0);
	}

	/**
	 * The count set by setNumOfSelectedImages goes out as the first parameter.
	 */
	private void toStartDownload() throws Exception {
		short opCode = OPERATION.START_DOWNLOAD;
		
		int numberOfselectedItems = CentralizedDataStorage.getInstance().getNumOfSelectedImages();
		this.operationRequest(opCode, 0, numberOfselectedItems, 0, 0, 0, 0);
		this.waitOperationResponse(DATA.DATA_NONE);
	}

	/**
	 * Sets the focus-mode property. The operation request names the property, then a 4-byte data
	 * phase carries the value: first byte 2, the rest zero.
	 */
	private void toSetAutoFocus() throws Exception {
		short opCode = OPERATION.SET_DEVICE_PROP_VALUE;

		// focus mode property
		this.operationRequest(opCode, 0, DevicePropertyCode.FOCUS_MODE, 0, 0, 0, 0);
		
		byte[] payload = new byte[4];
		payload[0] = 2;
		
		this.sendData(payload);
		this.waitOperationResponse(DATA.DATA_NONE);
	}

	private void toStopRtsp() throws Exception {
		short opCode = OPERATION.STOP_RTSP;
		
		this.operationRequest(opCode, 0, 0, 0, 0, 0, 0);
		this.waitOperationResponse(DATA.DATA_NONE);
	}

	/**
	 * Sends the value set through setFocalValue as a 4-byte data phase for the focal-length
	 * property.
	 */
	private void toSetZoomMode() throws Exception {
		short opCode = OPERATION.SET_DEVICE_PROP_VALUE;

		this.operationRequest(opCode, 0, DevicePropertyCode.FOCAL_LENGTH, 0, 0, 0, 0);
		
		int focalLength = CentralizedDataStorage.getInstance().getCurrentFocalValue();
		final byte[] payload = Utility.int2Le4Byte(focalLength);		
		
		this.sendData(payload);
		this.waitOperationResponse(DATA.DATA_NONE);
	}

	/**
	 * Sends the index set through setFlashMode as a 2-byte value, narrowed to short first.
	 */
	private void toSetFlashMode() throws Exception {
		short opCode = OPERATION.SET_DEVICE_PROP_VALUE;

		this.operationRequest(opCode, 0, DevicePropertyCode.FLASH_MODE, 0, 0, 0, 0);
		
		int flashModeIndex = CentralizedDataStorage.getInstance().getFlashModeIndex();
		final byte[] functionalMode = Utility.int2Le2Byte((short)flashModeIndex);		
		
		this.sendData(functionalMode);
		this.waitOperationResponse(DATA.DATA_NONE);
	}

	/**
	 * Re-reads the flash mode description so openData refreshes the property's current and allowed
	 * values.
	 */
	private void toGetFlashModeList() throws Exception {
		short opCode = OPERATION.GET_DEVICE_PROP_DESC;
		
		this.operationRequest(opCode, 0, DevicePropertyCode.FLASH_MODE, 0, 0, 0, 0);
		this.waitOperationResponse(DATA.DATA_DEVICEPROPDESC);
	}

	/**
	 * The reply's data phase is a count followed by 10-byte entries, which openData stores as
	 * FocusResult objects.
	 */
	private void toInitiateS1() throws Exception {
		short opCode = OPERATION.INITIATE_S1;

		this.operationRequest(opCode, 0, 0, 0, 0, 0, 0);
		this.waitOperationResponse(DATA.DATA_FOCUS_RESULT_LIST);
	}

	/**
	 * Capture request with the stored storage ID as first parameter and 0x3801 as second. The
	 * storage ID is only set once the open-session job has fetched storage IDs.
	 */
	private void toInitiateCapture() throws Exception {
		short opCode = OPERATION.INITIATE_CAPTURE;

		byte[] storageID = CentralizedDataStorage.getInstance().getStorageID();

		this.operationRequest(opCode, 0, Utility.leByte2int(storageID),
				(short) 0x3801, 0, 0, 0);
		this.waitOperationResponse(DATA.DATA_NONE);
	}

	/**
	 * Sends a probe request, then waits up to TIMEOUT_PROBE for the matching response. A missing
	 * response does not throw, so the job is still reported as done.
	 */
	private void toProbe() throws Exception {
        this.probeRequest();
        this.waitProbeResponse();
	}

	/**
	 * Sends the device clock, formatted as a string, in the data phase of a set-property request
	 * on DATE_TIME. The 1 passed here goes into the data-phase field of the request header.
	 */
	private void toSetDateTime() throws Exception {
		short opCode = OPERATION.SET_DEVICE_PROP_VALUE;

		// 1.2 Set Date Time Request
		this.operationRequest(opCode, 1, DevicePropertyCode.DATE_TIME, 0, 0, 0, 0);

		// data
		SimpleDateFormat sdfDateTime = new SimpleDateFormat("",
				Locale.getDefault());
		String strCurrentTime = sdfDateTime.format(new Date(System
				.currentTimeMillis()));
		Log.d("",
				"JOB_SET_DATETIME : " + strCurrentTime + "("
						+ strCurrentTime.length() + ")");
		byte[] data = Utility.string2Bytes(strCurrentTime);
		this.sendData(data);

		// 1.3 Set Date Time Response
		this.waitOperationResponse(DATA.DATA_NONE);
	}

	/**
	 * Sets FUNCTIONAL_MODE with an empty data phase. sendData with zero bytes writes a start
	 * packet announcing length 0, then one end packet whose length field is 12 and which has no
	 * payload.
	 */
	private void toSetGpsSyncMode() throws Exception {
		short opCode = OPERATION.SET_DEVICE_PROP_VALUE;

		// 1.1 SetGpsSyncModeRequest
		this.operationRequest(opCode, 1, DevicePropertyCode.FUNCTIONAL_MODE, 0, 0, 0, 0);

        // 1.2 SetGpsSyncMode
		this.sendData(new byte[] {});

		// 1.3 SetGpsSyncModeResponse
		this.waitOperationResponse(DATA.DATA_NONE);
	}

	/**
	 * After the mode change, refreshes the focal-length and flash descriptions so the Property
	 * objects hold the values for this mode, then issues GET_RTSP_INFO and PLAY_RTSP. Each step
	 * waits for its response before the next request, and any failure throws out of the whole job.
	 */
	private void toSetControlMode() throws Exception {
		short opCode = OPERATION.SET_DEVICE_PROP_VALUE;

		// 1.1 SetControlModeRequest
		this.operationRequest(opCode, 1, DevicePropertyCode.FUNCTIONAL_MODE, 0, 0, 0, 0);

        // 1.2 SetControlMode
        this.sendData(new byte[] {});

		// 1.3 SetControlModeResponse
		this.waitOperationResponse(DATA.DATA_NONE);

		//=>AV REQ ZOOM RANGE
		opCode = OPERATION.GET_DEVICE_PROP_DESC;
		this.operationRequest(opCode, 0, DevicePropertyCode.FOCAL_LENGTH, 0, 0, 0, 0);
		this.waitOperationResponse(DATA.DATA_DEVICEPROPDESC);

		//=>AV REQ FLASH MODE=>
		opCode = OPERATION.GET_DEVICE_PROP_DESC;
		this.operationRequest(opCode, 0, DevicePropertyCode.FLASH_MODE, 0, 0, 0, 0);
		this.waitOperationResponse(DATA.DATA_DEVICEPROPDESC);
		
		opCode = OPERATION.GET_RTSP_INFO;
		this.operationRequest(opCode, 0, 0, 0, 0, 0, 0);
		this.waitOperationResponse(DATA.DATA_NONE);
		
		opCode = OPERATION.PLAY_RTSP;
		this.operationRequest(opCode, 0, 0, 0, 0, 0, 0);
		this.waitOperationResponse(DATA.DATA_NONE);
	}

	private void toCancel() throws Exception {
		short opCode = OPERATION.CANCEL_OPERATION;

		this.operationRequest(opCode, 0, 0, 0, 0, 0, 0);
		this.waitOperationResponse(DATA.DATA_NONE);
	}

	/**
	 * Requests up to PARTIAL_MAX_BYTE bytes of the current object, starting at partialGotByte.
	 * Example: after two full chunks partialGotByte is 1048576, so the third request starts there.
	 * The returned bytes are appended to the store file, and the response parameter advances the
	 * offset. The current object's handle must already be set through setCurrentObjectIndex or
	 * setSelectedObjectIndex.
	 */
	private void toBrowseGetPartial() throws Exception {
		int objectHandle = Utility.leByte2int(CentralizedDataStorage
				.getInstance().getCurrentObject().objectHandle);

		short opCode = OPERATION.GET_PARTIAL_OBJECT;
		this.operationRequest(opCode, 0, objectHandle, partialGotByte,
				PARTIAL_MAX_BYTE, 0, 0);
		this.waitOperationResponse(DATA.DATA_PARTIAL);
	}

	/**
	 * Thumbnail of the current object; openData overwrites the file at the store path with it.
	 */
	private void toBrowseGetThumb() throws Exception {
		PTPIPObjectInfo obj = CentralizedDataStorage.getInstance()
				.getCurrentObject();

		int objectHandle = Utility.leByte2int(obj.objectHandle);
		short opCode = OPERATION.GET_THUMB;
		this.operationRequest(opCode, 0, objectHandle, 0, 0, 0, 0);
		this.waitOperationResponse(DATA.DATA_THUMB);
	}

	/**
	 * Fetches object info for the current object. Parsing fills that PTPIPObjectInfo in place and
	 * resets partialGotByte, so queue this job before partial reads of a new object.
	 */
	private void toBrowseGetObjectInfo() throws Exception {
		PTPIPObjectInfo obj = CentralizedDataStorage.getInstance().getCurrentObject();

		int objectHandle = Utility.leByte2int(obj.objectHandle);
		short opCode = OPERATION.GET_OBJECT_INFO;
		this.operationRequest(opCode, 0, objectHandle, 0, 0, 0, 0);
		this.waitOperationResponse(DATA.DATA_OBJECTINFO);
	}

	/**
	 * Selected handles come back as a raw array with a leading 4-byte count, which
	 * setSelectedObjectIndex later indexes into.
	 */
	private void toBrowseGetSelectedObjectHandles() throws Exception {
		short opCode = OPERATION.GET_SELECTED_OBJECT_HANDLES;

		byte[] storageID = CentralizedDataStorage.getInstance().getStorageID();
		this.operationRequest(opCode, 0, Utility.leByte2int(storageID), 0, 0, 0, 0);
		this.waitOperationResponse(DATA.DATA_SELECTEDOBJECTHANDLES);
	}

	/**
	 * Two listing requests on the stored storage ID. The first, with 0x3001 as second parameter,
	 * is parsed as folder handles. The second, with all bits set in that parameter, becomes the
	 * object handle list that the index-based setters use.
	 */
	private void toBrowseGetObjectHandles() throws Exception {
		short opCode = OPERATION.GET_OBJECT_HANDLES;

		byte[] storageID = CentralizedDataStorage.getInstance().getStorageID();
		this.operationRequest(opCode, 0, Utility.leByte2int(storageID),
				(short) 0x3001, 0, 0, 0);
		this.waitOperationResponse(DATA.DATA_FOLDEROBJECTHANDLES);

		// As an int literal this is -1, which goes on the wire as four 0xFF bytes.
		int folderHandle = 0xFFFFFFFF;
		this.operationRequest(opCode, 0, Utility.leByte2int(storageID),
				folderHandle, 0, 0, 0);
		this.waitOperationResponse(DATA.DATA_OBJECTHANDLES);
	}

	/**
	 * Changes FUNCTIONAL_MODE through SET_DEVICE_PROP_VALUE with an empty data phase, then waits
	 * for the response.
	 */
	private void toSetBrowseMode() throws Exception {
		Log.d("devlog", "set browse mode");
		short opCode = OPERATION.SET_DEVICE_PROP_VALUE;

		this.operationRequest(opCode, 1, DevicePropertyCode.FUNCTIONAL_MODE, 0, 0, 0, 0);

		this.sendData(new byte[] {});
		this.waitOperationResponse(DATA.DATA_NONE);
		Log.d("devlog", "set browse mode end");
	}

	/**
	 * Closes session 1, the session ID that toOpenSession opens.
	 */
	private void toCloseSession() throws Exception {
		short opCode = OPERATION.CLOSE_SESSION;

		this.operationRequest(opCode, 0, 0x01, 0, 0, 0, 0);
		this.waitOperationResponse(DATA.DATA_NONE);
	}

	/**
	 * Session bring-up in a fixed order. Device info comes first and marks supported properties in
	 * mPropertyMap. Then OPEN_SESSION with ID 1, then storage IDs, whose stored value the browse,
	 * capture and GPX jobs use. Last come the descriptions of the four tracked properties. Each
	 * request waits for its response, so a failure at any step aborts the rest.
	 */
	private void toOpenSession() throws Exception {
		short opCode = OPERATION.GET_DEVICE_INFO;
		this.operationRequest(opCode, 0, 0x00, 0, 0, 0, 0);
		this.waitOperationResponse(DATA.DATA_DEVICEINFO);

		opCode = OPERATION.OPEN_SESSION;
		this.operationRequest(opCode, 0, 0x01, 0, 0, 0, 0);
		this.waitOperationResponse(DATA.DATA_NONE);

		opCode = OPERATION.GET_STORAGE_IDs;
		this.operationRequest(opCode, 0, 0x00, 0, 0, 0, 0);
		this.waitOperationResponse(DATA.DATA_STORAGEIDS);

		opCode = OPERATION.GET_DEVICE_PROP_DESC;
		this.operationRequest(opCode, 0, DevicePropertyCode.FUNCTIONAL_MODE, 0, 0, 0, 0);
		this.waitOperationResponse(DATA.DATA_DEVICEPROPDESC);

		opCode = OPERATION.GET_DEVICE_PROP_DESC;
		this.operationRequest(opCode, 0, DevicePropertyCode.FOCAL_LENGTH, 0, 0, 0, 0);
		this.waitOperationResponse(DATA.DATA_DEVICEPROPDESC);

		opCode = OPERATION.GET_DEVICE_PROP_DESC;
		this.operationRequest(opCode, 0, DevicePropertyCode.FLASH_MODE, 0, 0, 0, 0);
		this.waitOperationResponse(DATA.DATA_DEVICEPROPDESC);

		opCode = OPERATION.GET_DEVICE_PROP_DESC;
		this.operationRequest(opCode, 0, DevicePropertyCode.DATE_TIME, 0, 0,
				0, 0);
		this.waitOperationResponse(DATA.DATA_DEVICEPROPDESC);
	}

	/**
	 * Uploads a GPX file in two transactions: SEND_OBJECT_INFO with a built info block, then
	 * SEND_OBJECT streaming the file itself. The block is 52 fixed bytes (storage ID at 0, set
	 * bytes at 4 and 5, file size at 8), then the file name bytes, then the modification time
	 * string written twice. Example: a 20-byte name and a 30-byte time string give 52 + 20 + 60 =
	 * 132 bytes.
	 */
	private void toSendGPX() throws Exception {
	// 1.1 SendGxpRequest
		short opCode = OPERATION.SEND_OBJECT_INFO;

		this.operationRequest(opCode, 1, 0, 0, 0, 0, 0);

		int dataLength = 52;
		File file = new File(this.mGpxPath + "/" + this.mGpxFileName);
		byte[] bGpxFileName = Utility.string2Bytes(this.mGpxFileName);
		dataLength += bGpxFileName.length;
		// data
		SimpleDateFormat sdfDateTime = new SimpleDateFormat("",
				Locale.getDefault());
		byte[] bTime = Utility.string2Bytes(sdfDateTime.format(new Date(file
				.lastModified())));
		dataLength += (bTime.length * 2);

		byte[] data = new byte[dataLength];

		byte[] storageID = CentralizedDataStorage.getInstance().getStorageID();
		System.arraycopy(storageID, 0, data, 0, 4);
		data[4] = 0x01;
		data[5] = (byte) 0xb0;
		// The size field holds file.length() cast to int, written as 4 bytes.
		byte[] intData = Utility.int2Le4Byte((int) file.length());
		System.arraycopy(intData, 0, data, 8, 4);

		System.arraycopy(bGpxFileName, 0, data, 52, bGpxFileName.length);
		System.arraycopy(bTime, 0, data, 52 + bGpxFileName.length, bTime.length);
		System.arraycopy(bTime, 0, data, 52 + bGpxFileName.length
				+ bTime.length, bTime.length);

		sendData(data);

		// 1.2 SendGxpResponse
		this.waitOperationResponse(DATA.DATA_NONE);

		// 2.1 SendGXP
		opCode = OPERATION.SEND_OBJECT;
		// The data phase comes from the file in PARTIAL_MAX_BYTE chunks. If the cancel flag is set
		// during the upload, sendFile returns early and the wait below reads whatever the camera
		// answers.
		this.operationRequest(opCode, 1, 0, 0, 0, 0, 0);
		sendFile(this.mGpxPath + "/" + this.mGpxFileName);

		// 2.2 SendGxpResponse
		this.waitOperationResponse(DATA.DATA_NONE);
	}

	/**
	 * Appends to the blocking queue, which other threads may call safely; the job runs after every
	 * job already queued.
	 */
	public void addJob(JOB aJobToSet) {
		this.mJobQueue.add(aJobToSet);
	}

	/**
	 * Builds the init command request. Its length is 4 (length) + 4 (type) + 16 (zero GUID) + name
	 * bytes + 4 (version); for example, a 30-byte name gives 58. It then blocks in waitInitCmdAck,
	 * so the job finishes only once the camera accepts or rejects the connection.
	 */
	private void initCmdRequest() throws Exception {
		Log.d("", "C: Init Command Request");

		byte[] data;
		byte[] friendlyName = Utility.string2Bytes(mFriendlyName);

		/* Packet Length (4 bytes) */
		data = Utility.int2Le4Byte(4 + 4 + 16 + friendlyName.length + 4);
		mBufOutputStream.write(data, 0, 4);

		/* Packet Type (4 bytes) */
		data = Utility.int2Le4Byte(1);
		mBufOutputStream.write(data, 0, 4);

		/* Initiator GUID (16 bytes) */
		data = new byte[16];
		mBufOutputStream.write(data, 0, 16);
		mBufOutputStream.write(friendlyName);

		/* Protocol Version (4 bytes) */
		data = new byte[4];
		data[0] = 0x01;
		mBufOutputStream.write(data, 0, 4);

		mBufOutputStream.flush();

		waitInitCmdAck();
	}

	/**
	 * Reads packets until an init ack or an init fail arrives, answering probes in between. On ack
	 * it reads the connection number, the 16-byte GUID and the responder name, then sets
	 * initCmdReady to 1 and records success. On fail it logs the 4-byte reason, sets initCmdReady
	 * to 2, and posts the packet type to the Handler. Other packet types are only logged.
	 */
	private boolean waitInitCmdAck() throws Exception {

		boolean active = false;
		boolean verify = true;
		Log.d("", "C: Waiting init Command Ack...");
		while (!active) {
			int iType = 0;
			int iLen = Utility.read4Byte(mBufInputStream);
			if (iLen > 0) {
				iType = Utility.read4Byte(mBufInputStream);
				int iDataLen = iLen - 8;
				Log.d("",
						"C: Len : " + iLen + ", Type : 0x"
								+ Integer.toHexString(iType));
				switch (iType) {
				case PacketType.INIT_COMMAND_ACK_PACKET:
				    active = true;
					Log.d("", "C: init Command Ack");
					// data
					if (iDataLen > 0) {
						// Connection Number
						byte[] connDummy = new byte[4];
						mBufInputStream.read(connDummy, 0, 4);
						Log.d("", "C: Connection Number : " + Utility.bytesToHex(connDummy));

						// Responder GUID
						byte[] resGUID = new byte[16];
						mBufInputStream.read(resGUID, 0, 16);
						String strGUID = Utility.bytesToHex(resGUID);
						Log.d("", "C: Responder GUID : " + strGUID);
						
						if(strGUID.equals("")){
							verify = false;
							CentralizedDataStorage.getInstance().
							    setResponseCode(0xA001);
							Log.d("", "C : Not allow for non BenQ Camera");
						}

						// Responder Name
						int iNameLen = Math.max(iDataLen - 4 - 16, 0);
						byte[] resName = new byte[iNameLen];
						mBufInputStream.read(resName, 0, iNameLen);
						String responder = Utility.bytes2String(resName);
						Log.d("", "C: Responder Name : " + responder);
					} else {
						Log.d("", "C: WARNING : No Data??!");
					}
					initCmdReady = 1;
					CentralizedDataStorage.getInstance().setInitSuccess(true);
					break;
				case PacketType.INIT_FAIL_PACKET:
					active = true;
					if (iDataLen > 0) {
						int iReason = Utility.read4Byte(mBufInputStream);
						switch (iReason) {
						case 0x00:
							Log.d("", "C: Reason : FAIL_REJECTED_INITIATOR");
							break;
						case 0x01:
							Log.d("", "C: Reason : FAIL_BUSY");
							break;
						case 0x02:
							Log.d("", "C: Reason : FAIL_UNSPECIFIED");
							break;
						default:
							Log.d("", "C: Reason : 0x"
									+ Integer.toHexString(iReason));
							break;
						}
					} else {
						Log.d("", "C: WARNING : No Reason??!");
					}
					initCmdReady = 2;
					CentralizedDataStorage.getInstance().setInitSuccess(false);
					CentralizedDataStorage.getInstance().getHandler()
							.sendEmptyMessage(iType);
					break;
				case PacketType.PROBE_REQUEST_PACKET:
					processProbe();
					break;
				default:
					Log.d("", "C: Unexpected Packet Received??!");
				}
			}
		}
		return verify;
	}

	/**
	 * Polls every 50 ms until the event channel reports ready or this runner stops; an interrupt
	 * ends the wait early.
	 */
	protected void waitInitEventReady() {
		try {
			while (!TCPEventClientRunnable.initEventReady && isRunning) {
				Thread.sleep(50);
			}
		} catch (InterruptedException ie) {
		}

		return;
	}

	/**
	 * Writes one operation request packet and starts a new transaction. The shared transaction ID
	 * is incremented and stored before it is sent, so a following sendData or sendFile, which
	 * reuse the stored ID, join this transaction. The length 30 counts 4 + 4 + 4 + 2 + 4 + 3 × 4,
	 * since only param1 to param3 are written. Returns without writing when there is no stream or
	 * the socket is closed or shut for output.
	 */
	private void operationRequest(short iOpCode, int inOut, int param1,
			int param2, int param3, int param4, int param5) throws Exception {
		Log.d("", "C: Operation Request : 0x" + Integer.toHexString(iOpCode));

		if( null == mBufOutputStream ||   mSocket.isOutputShutdown() || mSocket.isClosed() )
		    return;

		byte[] data;

		mBufOutputStream.flush();

		/* Packet Length (4 bytes) */
		data = Utility.int2Le4Byte(30);
		mBufOutputStream.write(data, 0, 4);

		/* Packet Type (4 bytes) */
		data = Utility.int2Le4Byte(6);
		mBufOutputStream.write(data, 0, 4);

		/* Data Phase Info (4 bytes) */
		data = Utility.int2Le4Byte(inOut);
		mBufOutputStream.write(data, 0, 4);

		/* Operation Code (2 bytes) */
		data = Utility.int2Le2Byte(iOpCode);
		mBufOutputStream.write(data, 0, 2);

		/* Transaction ID (4 bytes) */
		int transactionID = CentralizedDataStorage.getInstance().getTransactionID();
		transactionID++;
		CentralizedDataStorage.getInstance().setTransactionID(transactionID);
		data = Utility.int2Le4Byte(transactionID);
		mBufOutputStream.write(data, 0, 4);

		/* Parameter 1 (4 bytes) */
		data = Utility.int2Le4Byte(param1);
		mBufOutputStream.write(data, 0, 4);

		/* Parameter 2 (4 bytes) */
		data = Utility.int2Le4Byte(param2);
		mBufOutputStream.write(data, 0, 4);

		/* Parameter 3 (4 bytes) */
		data = Utility.int2Le4Byte(param3);
		mBufOutputStream.write(data, 0, 4);

		mBufOutputStream.flush();
	}

	/**
	 * Reads packets until the operation response arrives, assembling any inbound data phase on the
	 * way. A start data packet allocates a buffer of the announced total, and data and end data
	 * packets fill it. When the fill count reaches the total, openData parses the buffer as
	 * dataType and the counters reset. Returns the fill count left when the response arrives, so 0
	 * when no data phase is pending; a type-0 header also returns 0. Init fail throws, and read
	 * errors are logged and rethrown to run.
	 */
	private int waitOperationResponse(DATA dataType) throws Exception {

		boolean isReceived = false;
		byte[] data = null;
		int iDataCount = 0;
		int iTotalDataLen = 0;

		Log.d("", "C: Waiting Operation Response");

		while (!isReceived) {
			try {
				int readLength = Utility.read4Byte(mBufInputStream);
				int iType = 0;
				if (readLength > 0) {
					iType = Utility.read4Byte(mBufInputStream);
					int iDataLen = readLength - 8;
					Log.d("",
							"C: Len : " + readLength + ", Type : 0x"
									+ Integer.toHexString(iType));

					// Probes are answered here and the loop restarts, so a probe between data
					// packets leaves the fill count unchanged.
					if (iType == PacketType.PROBE_REQUEST_PACKET) {
						processProbe();
						continue;
					}

					switch (iType) {
					case 0x00: // invalid packet
						return 0;
					case PacketType.INIT_FAIL_PACKET:
						Log.d("", "C: init Fail");
						CentralizedDataStorage.getInstance().setInitSuccess(false);
						CentralizedDataStorage.getInstance().getHandler().sendEmptyMessage(iType);
						throw new Exception("init fail");
					case PacketType.OPERATION_RESPONSE_PACKET:
						isReceived = true;
						processOperationResponsePacket(dataType, iDataLen);
						break;
					case PacketType.START_DATA_PACKET:
						Log.d("", "C: Start Data Packet");
						// data
						if (iDataLen > 0) {
							// transaction ID
							byte[] transactionID = new byte[4];
							mBufInputStream.read(transactionID, 0, 4);
							Log.d("", "C: TransactionID : "
									+ Utility.leByte2int(transactionID));

							// total data length
							iDataLen -= 4;
							byte[] dataLenTotal = new byte[8];
							mBufInputStream.read(dataLenTotal, 0, 8);
							iTotalDataLen = Utility.leByte2int(dataLenTotal);
							Log.d("", "C: Total Data Length : "
									+ iTotalDataLen);
							if (iTotalDataLen < 0) {
								throw new IOException("invalid total data length : " + iTotalDataLen);
							}

							int bytesOfDataPhase = iDataLen - 8;
							// The whole data phase is held in memory at the announced size.
							data = new byte[iTotalDataLen];
							iDataCount = 0;
						} else {
							Log.d("", "C: WARNING : No Data??!");
						}
						break;
					case PacketType.DATA_PACKET:
						Log.d("", "C: Data Packet");

						// data
						if (iDataLen > 0) {
							// transaction ID
							byte[] transactionID = new byte[4];
							mBufInputStream.read(transactionID, 0, 4);
							Log.d("", "C: TransactionID : "
									+ Utility.leByte2int(transactionID));

							// data current packet
							iDataLen -= 4;
							int iPktDataCount = 0;
							int iCurrPktRead = 0;
							do {
								Log.d("", iPktDataCount + " / " + iDataLen
										+ ") (" + iDataCount + " / "
										+ iTotalDataLen + ")");
								if (null == data || iDataCount >= iTotalDataLen) {
									throw new IOException("data packet exceeds announced length");
								}
								// Each read is capped by both what remains of this packet and what
								// remains of the announced total. A packet longer than the total
								// therefore reaches the check above and throws instead of
								// overrunning the buffer.
								iCurrPktRead = mBufInputStream.read(data,
										iDataCount, Math.min(iDataLen - iPktDataCount, iTotalDataLen
												- iDataCount));
								if (iCurrPktRead < 0) {
									throw new IOException("unexpected end of stream");
								}
								iPktDataCount += iCurrPktRead;
								iDataCount += iCurrPktRead;
							} while (iPktDataCount < iDataLen);
						} else {
							Log.d("", "C: WARNING : No Data??!");
						}
						break;
					case PacketType.CANCEL_PACKET:
						Log.d("", "C: Cancel Packet");
						// data
						if (iDataLen > 0) {
							// transaction ID
							byte[] transactionID = new byte[4];
							mBufInputStream.read(transactionID, 0, 4);
							Log.d("", "C: TransactionID : "
									+ Utility.leByte2int(transactionID));
							// A cancel packet resets the fill count; the buffer stays allocated.
							iDataCount = 0;
						} else {
							Log.d("", "C: WARNING : No Data??!");
						}
						break;

					case PacketType.END_DATA_PACKET:
						Log.d("", "C: End Data Packet");
						// data
						if (iDataLen > 0) {
							// transaction ID
							byte[] transactionID = new byte[4];
							mBufInputStream.read(transactionID, 0, 4);
							Log.d("", "C: TransactionID : "
									+ Utility.leByte2int(transactionID));

							// data current packet
							iDataLen -= 4;
							int iPktDataCount = 0;
							int iCurrPktRead = 0;
							do {
								Log.d("", iPktDataCount + " / " + iDataLen
										+ ") (" + iDataCount + " / "
										+ iTotalDataLen + ")");
								if (null == data || iDataCount >= iTotalDataLen) {
									throw new IOException("data packet exceeds announced length");
								}
								// Reads up to the remaining total. Example: total 1000 with 600
								// filled, and an end packet of length 412, gives iDataLen 400.
								// Those 400 bytes bring the fill to 1000, so openData runs below.
								iCurrPktRead = mBufInputStream.read(data,
										iDataCount, iTotalDataLen
												- iDataCount);
								if (iCurrPktRead < 0) {
									throw new IOException("unexpected end of stream");
								}
								iPktDataCount += iCurrPktRead;
								iDataCount += iCurrPktRead;
							} while (iPktDataCount < iDataLen);
						} else {
							Log.d("", "C: WARNING : No Data??!");
						}
						break;
					case PacketType.PROBE_REQUEST_PACKET:
						Log.d("devlog2", "C: incoming probe...");
						processProbe();
						break;
					default:
						// When no data phase is pending, fill count and total are equal (both 0
						// once reset), and an unknown type is only logged.
						if (iTotalDataLen == iDataCount) {
							Log.d("", "C: Unexpected Packet Received??!");
						} else {
							// the header belongs to the payload still being received
							if (null == data || iTotalDataLen - iDataCount < 8) {
								throw new IOException("data packet exceeds announced length");
							}
							int j = 0;
							// Restores the two 4-byte fields in the order they were read, so the
							// buffer matches the stream byte for byte.
							System.arraycopy(Utility.int2Le4Byte(readLength), 0, data, iDataCount, 4);
							j += 4;
							System.arraycopy(Utility.int2Le4Byte(iType), 0, data,  iDataCount + j, 4);
							j += 4;
							iDataCount += j;
							
							// read the rest of the payload
							int readLen = mBufInputStream.read(data,
									iDataCount, iTotalDataLen - iDataCount);
							if (readLen < 0) {
								throw new IOException("unexpected end of stream");
							}
							iDataCount += readLen;
							Log.d("", "C: Data continued..." + readLen);
						}
						break;
					}

					Log.d("", "C: Bytes to Open : " + iDataCount + " / "
							+ iTotalDataLen);

					// A full buffer is parsed as soon as it completes, even before the operation
					// response arrives. The reset keeps a later data phase in the same loop from
					// appending to the first.
					if (iDataCount > 0 && iTotalDataLen <= iDataCount) {
						openData(dataType, data);
						iTotalDataLen = 0;
						iDataCount = 0;
					}
				}
			} catch (Exception e) {
				Log.d("", "C: Error Exception on waitOperationResponse", e);
				throw e;
			}

		}

		Log.d("", "C: GetData End : " + iDataCount + " bytes received");

		return iDataCount;
	}

	/**
	 * Consumes the operation response body: a 2-byte response code, then for OK the transaction ID
	 * and 4-byte parameters. The code is always stored. A non-OK code is also posted to the
	 * Handler as the message what, and the rest of the body is read off so the next read starts on
	 * a header. Example: a body length of 10 leaves 8 after the code and 4 after the transaction
	 * ID, so one parameter.
	 */
	private void processOperationResponsePacket(DATA aDataType, int aDataLen)
			throws Exception {
		Log.d("", "C: Operation Response while getData-ing");

		int iDataLen = aDataLen;
		// data
		if (iDataLen > 0) {
			// response Code
			byte[] bResponseCode = new byte[4];
			byte[] responseTransactionID = new byte[4];
			byte[] responseParam1 = new byte[4];
			// Only two bytes go into the 4-byte array, so its upper bytes stay zero and the int
			// conversion sees just the 16-bit code.
			mBufInputStream.read(bResponseCode, 0, 2);
			Log.d("", "C: Response Code : 0x"
					+ Utility.bytesToHexLe(bResponseCode));
			iDataLen -= 2;

			int responseCode = Utility.leByte2int(bResponseCode);
			CentralizedDataStorage.getInstance().setResponseCode(responseCode);
			if (responseCode != ResponseCode.OK) {
				Log.d("", "C: ??? Response Code : " + responseCode);
				CentralizedDataStorage.getInstance().getHandler()
						.sendEmptyMessage(responseCode);
				// the transaction ID and any parameters still follow
				mBufInputStream.read(new byte[iDataLen], 0, iDataLen);
			} else {
				// transaction ID
				mBufInputStream.read(responseTransactionID, 0, 4);
				Log.d("",
						"C: TransactionID : "
								+ Utility.leByte2int(responseTransactionID));
				iDataLen -= 4;

				if (iDataLen > 0) {
					byte[] param = new byte[iDataLen];
					mBufInputStream.read(param, 0, iDataLen);

					for (int i = 0; i < iDataLen; i += 4) {
						System.arraycopy(param, i, responseParam1, 0, 4);
						Log.d("", "C: Parameter" + ((i / 4) + 1) + ""
								+ Utility.bytesToHex(responseParam1));
					}

					switch (aDataType) {
					// For a partial read, the first parameter is added to the running offset that
					// the next GET_PARTIAL_OBJECT request uses.
					case DATA_PARTIAL:
						System.arraycopy(param, 0, responseParam1, 0, 4);
						partialGotByte += Utility.leByte2int(responseParam1);
						Log.d("",
								"C: partialGotByte : "
										+ partialGotByte
										+ " / "
										+ CentralizedDataStorage
												.getInstance()
												.getCurrentObject().objectCompressedSize);
						return;
					default:
					}
				}
			}
		} else {
			Log.d("", "C: WARNING : No Data??!");
		}
	}

	/**
	 * Parses a completed inbound data phase according to the DATA type the job expected, and
	 * stores the results in mPropertyMap or CentralizedDataStorage; types with no case are
	 * ignored. Strings in these payloads are a 1-byte character count followed by count × 2 bytes,
	 * which is why every string length below is doubled.
	 */
	private void openData(DATA dataType, byte[] data) throws Exception {
		switch (dataType) {
		case DATA_DEVICEINFO: {
			byte[] tmp = new byte[4];
			ByteArrayInputStream byteInputStream = new ByteArrayInputStream(data);

			// Standard Version
			byteInputStream.read(tmp, 0, 2);
			Log.d("", "C: Standard Version : " + Utility.leByte2int(tmp));

			// Vendor Extension ID
			byteInputStream.read(tmp, 0, 4);
			Log.d("", "C: Vendor Extension ID : 0x" + Utility.bytesToHexLe(tmp));

			// Vendor Extension Version
			byteInputStream.read(tmp, 0, 2);
			Log.d("", "C: Vendor Extension Version : "
					+ Utility.leByte2int(tmp));

			// Vendor Extension Description
			byteInputStream.read(tmp, 0, 1);
			int num = Utility.leByte2int(tmp) * 2;
			Log.d("", "C: Number of Chars : 0x" + Utility.bytesToHex(tmp)
					+ " => " + num);
			byte[] str = new byte[num];
			byteInputStream.read(str, 0, num);
			Log.d("", "C: Vendor Extension Description : "
					+ Utility.bytes2String(str));
			Log.d("", "" + Utility.bytesToHex(str));

			// Functional Mode
			Arrays.fill(tmp, (byte) 0);
			byteInputStream.read(tmp, 0, 2);
			Log.d("", "C: Functional Mode : 0x" + Utility.bytesToHex(tmp));

			// Operations Supported
			Arrays.fill(tmp, (byte) 0);
			Log.d("", "C: Operations Supported");
			byteInputStream.read(tmp, 0, 4);
			num = Utility.leByte2int(tmp);
			Log.d("", "C: Number of Value : 0x" + Utility.bytesToHex(tmp)
					+ " => " + num);
			Arrays.fill(tmp, (byte) 0);
			for (int b = 0; b < num; b++) {
				byteInputStream.read(tmp, 0, 2);
				Log.d("", "C: Support Operations (" + b + ""
						+ Utility.bytesToHexLe(tmp));
			}

			// Events Supported
			Arrays.fill(tmp, (byte) 0);
			Log.d("", "C: Events Supported");
			byteInputStream.read(tmp, 0, 4);
			num = Utility.leByte2int(tmp);
			Log.d("", "C: Number of Value : 0x" + Utility.bytesToHex(tmp)
					+ " => " + num);
			Arrays.fill(tmp, (byte) 0);
			for (int b = 0; b < num; b++) {
				byteInputStream.read(tmp, 0, 2);
				Log.d("", "C: Support Events (" + b + ""
						+ Utility.bytesToHexLe(tmp));
			}

			// Device Properties Supported
			Arrays.fill(tmp, (byte) 0);
			Log.d("", "C: Device Properties Supported");
			byteInputStream.read(tmp, 0, 4);
			num = Utility.leByte2int(tmp);
			Log.d("", "C: Number of Value : 0x" + Utility.bytesToHex(tmp)
					+ " => " + num);
			Arrays.fill(tmp, (byte) 0);
			for (int b = 0; b < num; b++) {
				byteInputStream.read(tmp, 0, 2);
				int value = Utility.leByte2int(tmp);

				Log.d("", "C: Support Properties (" + b + ") : " + value);

				// update property status
				Property p = mPropertyMap.get(value);
				if (null != p) {
					p.setEnable(true);
				}
			}

			// Capture Formats
			Arrays.fill(tmp, (byte) 0);
			Log.d("", "C: Capture Formats");
			byteInputStream.read(tmp, 0, 4);
			num = Utility.leByte2int(tmp);
			Log.d("", "C: Number of Value : 0x" + Utility.bytesToHexLe(tmp)
					+ " => " + num);
			Arrays.fill(tmp, (byte) 0);
			for (int b = 0; b < num; b++) {
				byteInputStream.read(tmp, 0, 2);
				Log.d("", "C: Capture Formats (" + b + ""
						+ Utility.bytesToHexLe(tmp));
			}

			// Image Formats
			Arrays.fill(tmp, (byte) 0);
			Log.d("", "C: Image Formats");
			byteInputStream.read(tmp, 0, 4);
			num = Utility.leByte2int(tmp);
			Log.d("", "C: Number of Value : 0x" + Utility.bytesToHexLe(tmp)
					+ " => " + num);
			Arrays.fill(tmp, (byte) 0);
			for (int b = 0; b < num; b++) {
				byteInputStream.read(tmp, 0, 2);
				Log.d("", "C: Image Formats (" + b + ""
						+ Utility.bytesToHexLe(tmp));
			}

			// Manufacturer
			Arrays.fill(tmp, (byte) 0);
			byteInputStream.read(tmp, 0, 1);
			num = Utility.leByte2int(tmp) * 2;
			Log.d("", "C: Number of Chars : 0x" + Utility.bytesToHex(tmp)
					+ " => " + num);
			byte[] man = new byte[num];
			byteInputStream.read(man, 0, num);
			Log.d("", "C: Manufacturer : " + Utility.bytes2String(man));

			// Model
			byteInputStream.read(tmp, 0, 1);
			num = Utility.leByte2int(tmp) * 2;
			Log.d("", "C: Number of Chars : 0x" + Utility.bytesToHex(tmp)
					+ " => " + num);
			byte[] mod = new byte[num];
			byteInputStream.read(mod, 0, num);
			Log.d("", "C: Model : " + Utility.bytes2String(mod));

			// Device Version
			byteInputStream.read(tmp, 0, 1);
			num = Utility.leByte2int(tmp) * 2;
			Log.d("", "C: Number of Chars : 0x" + Utility.bytesToHex(tmp)
					+ " => " + num);
			byte[] ver = new byte[num];
			byteInputStream.read(ver, 0, num);
			Log.d("", "C: Device Version : " + Utility.bytes2String(ver));

			// Serial Number
			byteInputStream.read(tmp, 0, 1);
			num = Utility.leByte2int(tmp) * 2;
			Log.d("", "C: Number of Chars : 0x" + Utility.bytesToHex(tmp)
					+ " => " + num);
			byte[] ser = new byte[num];
			byteInputStream.read(ser, 0, num);
			Log.d("", "C: Serial Number : " + Utility.bytes2String(ser));
			break;
		}
		case DATA_STORAGEIDS: {
			byte[] tmp = new byte[4];
			ByteArrayInputStream byteInputStream = new ByteArrayInputStream(
					data);
			byteInputStream.read(tmp, 0, 4);
			int num = Utility.leByte2int(tmp);
			Log.d("", "C: Number of Storages : " + num);
			for (int b = 0; b < num; b++) {
				byteInputStream.read(tmp, 0, 4);
				Log.d("", "C: Storage ID (" + b + "" + Utility.bytesToHex(tmp));
			}
			// Only the ID read last in the loop is kept. It is cloned so later reads into tmp
			// leave the stored value unchanged.
			CentralizedDataStorage.getInstance().setStorageID(tmp.clone());

			break;
		}
		// Property description. The 2-byte code selects the Property, and the type code sets
		// dataByte, the width of each value. 0xFF marks the string type 0xFFFF, and 0 marks widths
		// that are not parsed (8-byte and unknown types); for those, only the code, type and
		// get/set byte are read. Example: a type whose first byte is 0x04 gives dataByte 2, so
		// default, current and each enumerated value are read as 2 bytes.
		case DATA_DEVICEPROPDESC: {
			byte[] tmp = new byte[8];
			int dataByte = 0xFF;
			ByteArrayInputStream byteInputStream = new ByteArrayInputStream(data);

			// get property code first
			byteInputStream.read(tmp, 0, 2);
			int propCode = Utility.leByte2int(tmp);
			Property prop = mPropertyMap.get(propCode);

			// skip undeclared property
			if (null == prop) {
				Log.d("", "C: Unsupported Property Code");
				break;
			}

			// data type
			Arrays.fill(tmp, (byte) 0);
			byteInputStream.read(tmp, 0, 2);
			Log.d("", "C: Data Type Code : 0x" + Utility.bytesToHexLe(tmp));
			if (Utility.leByte2int(tmp) == 0xFFFF) {
				Log.d("", "           String");
			} else {
				// A second type byte of 0x40 is only logged as an array; values are still read as
				// single items of dataByte width.
				if (tmp[1] == 0x40) {
					Log.d("", "           Array of");
				} else {
					Log.d("", "           Value of");
				}

				switch (tmp[0]) {
				case 0x01:
				case 0x02:
					dataByte = 1;
					Log.d("", "           1 Byte");
					break;
				case 0x03:
				case 0x04:
					dataByte = 2;
					Log.d("", "           2 Byte");
					break;
				case 0x05:
				case 0x06:
					dataByte = 4;
					Log.d("", "           4 Byte");
					break;
				case 0x07:
				case 0x08:
					dataByte = 0;
					Log.d("", "           8 Byte");
					break; // Not yet supported
				default:
					dataByte = 0;
					Log.d("", "           Undefined");
					break;
				}
			}

			// Get/Set
			Arrays.fill(tmp, (byte) 0);
			byteInputStream.read(tmp, 0, 1);
			Log.d("", "C: Get/Set : 0x" + Utility.bytesToHexLe(tmp));

			if (0xFF == dataByte) {
				// length
				byteInputStream.read(tmp, 0, 1);
				// tmp was zeroed before the get/set byte, so only the length byte counts. Example:
				// a length byte of 6 reads 12 bytes.
				int num = Utility.leByte2int(tmp) * 2;

				// default
				byte[] defaultValue = new byte[num];
				byteInputStream.read(defaultValue, 0, num);
				Log.d("", "C: Factory Default Value : "
						+ Utility.bytes2String(defaultValue));
				prop.setDefault(defaultValue);

				// value
				byteInputStream.read(tmp, 0, 1);
				num = Utility.leByte2int(tmp) * 2;
				byte[] currentValue = new byte[num];
				byteInputStream.read(currentValue, 0, num);
				Log.d("", "C: Current Value : "
						+ Utility.bytes2String(currentValue));
				prop.setValue(currentValue);
			} else if (dataByte > 0) {
				// factory default value
				byteInputStream.read(tmp, 0, dataByte);
				Log.d("", "C: Factory Default Value : 0x"
						+ Utility.bytesToHexLe(tmp));
				prop.setDefault(Utility.leByte2int(tmp));

				// current value
				byteInputStream.read(tmp, 0, dataByte);
				Log.d("", "C: Current Value : 0x" + Utility.bytesToHexLe(tmp));
				prop.setValue(Utility.leByte2int(tmp));

				// form flag
				byteInputStream.read(tmp, 0, 1);
				Log.d("", "C: Form Flag : 0x" + Utility.bytesToHexLe(tmp));
				// Form flag 2 reads a 2-byte count and that many values into setSupportedValue.
				// Flag 1 reads min, max and step into setValueRange. Flag 0 and unknown flags
				// leave the form unset.
				switch (tmp[0]) {
				case 0x02: // Enumeration-Form
					Log.d("", "C:          Enum-Form");
					// number of values
					byteInputStream.read(tmp, 0, 2);
					Log.d("", "C: Number of Value : 0x"
							+ Utility.bytesToHexLe(tmp));
					int num = Utility.leByte2int(tmp);

					// value of length "num"
					int[] value = new int[num];
					for (int b = 0; b < num; b++) {
						byteInputStream.read(tmp, 0, dataByte);
						value[b] = Utility.leByte2int(tmp);
					}

					// assign to property
					prop.setSupportedValue(value);
					break;
				case 0x00: // None
					Log.d("", "C:          None");
					break;
				case 0x01: // Range-Form
					Log.d("", "C:          Range-Form");
					// MinimumValue
					byteInputStream.read(tmp, 0, dataByte);
					int min = Utility.leByte2int(tmp);
					Log.d("", "C: Min Value : 0x" + Utility.bytesToHexLe(tmp));

					// MaximumValue
					byteInputStream.read(tmp, 0, dataByte);
					int max = Utility.leByte2int(tmp);
					Log.d("", "C: Max Value : 0x" + Utility.bytesToHexLe(tmp));

					// StepSize
					byteInputStream.read(tmp, 0, dataByte);
					int step = Utility.leByte2int(tmp);
					Log.d("", "C: Step Value : 0x" + Utility.bytesToHexLe(tmp));

					// assign to property
					prop.setValueRange(min, max, step);

					break;
				default:
					Log.d("", "C:          Undefied");
				}
			}

			break;
		}
		case DATA_DEVICEPROPVALUE: {
			Log.d("", "C: Device Property Value : " + "0x"
					+ Utility.bytesToHexLe(data));

			break;
		}
		case DATA_FOLDEROBJECTHANDLES: {
			byte[] tmp = new byte[4];
			ByteArrayInputStream byteInputStream = new ByteArrayInputStream(
					data);

			// number of folders
			byteInputStream.read(tmp, 0, 4);
			int folderNumber = Utility.leByte2int(tmp);
			CentralizedDataStorage.getInstance().setFolderNumber(folderNumber);
			Log.d("", "C: Number of Folder Object Handles : " + folderNumber);

			// folder handle storage
			SparseArray<byte[]> mFolderHandleList = CentralizedDataStorage
					.getInstance().getFolderHandleList();

			// folders
			for (int b = 0; b < folderNumber; b++) {
				byteInputStream.read(tmp, 0, 4);
				mFolderHandleList.put(b, tmp.clone());
				Log.d("", "C: Object Handle (" + b + "" + Utility.bytesToHex(tmp));
			}

			// set list back to central unit
			CentralizedDataStorage.getInstance().setFolderHandleList(mFolderHandleList);

			break;
		}
		case DATA_OBJECTHANDLES: {

			byte[] tmp = new byte[4];
			ByteArrayInputStream byteInputStream = new ByteArrayInputStream(data);

			// The raw payload, count first, is kept alongside the per-index list.
			CentralizedDataStorage.getInstance().setObjectHandle(data.clone());
			byteInputStream.read(tmp, 0, 4);
			int objectNumber = Utility.leByte2int(tmp);

			CentralizedDataStorage.getInstance().setObjectNumber(objectNumber);
			Log.d("", "C: Number of Object Handles : " + objectNumber);

			SparseArray<byte[]> mObjectHandleList = CentralizedDataStorage
			.getInstance().getObjectHandleList();

			for (int b = 0; b < objectNumber; b++) {
				byteInputStream.read(tmp, 0, 4);

				byte[] byteArray = new byte[4];
				System.arraycopy(tmp, 0, byteArray, 0, 4);
				// A fresh 4-byte copy per entry, so each list slot owns its own handle bytes.
				mObjectHandleList.put(b, byteArray);
				Log.d("", "C: Object Handle (" + b + "" + Utility.bytesToHex(tmp));
			}

			// set list back to central unit
			CentralizedDataStorage.getInstance().setObjectHandleList(
					mObjectHandleList);
			break;
		}
		// Fills the current PTPIPObjectInfo in place, field by field in payload order. Fields that
		// are not kept are still read to move past them. Resets partialGotByte so partial reads of
		// this object start at offset 0.
		case DATA_OBJECTINFO: {
			Log.d("devlog", "Got objectinfo");
			byte[] tmp = new byte[4];
			PTPIPObjectInfo currentObjInfo = CentralizedDataStorage.
			        getInstance().getCurrentObject();

			ByteArrayInputStream byteInputStream = new ByteArrayInputStream(
					data);
			byteInputStream.read(currentObjInfo.storageID, 0, 4);

			// object format
			Arrays.fill(tmp, (byte) 0);
			byteInputStream.read(tmp, 0, 2);
            currentObjInfo.objectFormat = Utility.leByte2int(tmp);
			Log.d("", "C: Object Format : " + currentObjInfo.objectFormat);

			// protection status
			byteInputStream.read(tmp, 0, 2);

			// object compressed size
			byteInputStream.read(tmp, 0, 4);
			currentObjInfo.objectCompressedSize = Utility.leByte2int(tmp);

			// thumb format
			Arrays.fill(tmp, (byte) 0);
			byteInputStream.read(tmp, 0, 2);
			currentObjInfo.thumbFormat = Utility.leByte2int(tmp);

			// thumb compressed size
			byteInputStream.read(tmp, 0, 4);
			currentObjInfo.thumbCompressedSize = Utility.leByte2int(tmp);

			// thumb pix width
			byteInputStream.read(tmp, 0, 4);
			currentObjInfo.thumbPixWidth = Utility.leByte2int(tmp);

			// thumb pix height
			byteInputStream.read(tmp, 0, 4);
            currentObjInfo.thumbPixHeight = Utility.leByte2int(tmp);

			// image pix width
			byteInputStream.read(tmp, 0, 4);
            currentObjInfo.imagePixWidth = Utility.leByte2int(tmp);

			// image pix height
			byteInputStream.read(tmp, 0, 4);
            currentObjInfo.imagePixHeight = Utility.leByte2int(tmp);

			// image bit depth
			byteInputStream.read(tmp, 0, 4);
            currentObjInfo.imageBitDepth = Utility.leByte2int(tmp);

			// parent object
            byteInputStream.read(currentObjInfo.parentHandle, 0, 4);

			// association type
			Arrays.fill(tmp, (byte) 0);
			byteInputStream.read(tmp, 0, 2);
			// association description
			byteInputStream.read(tmp, 0, 4);
			// sequence number
			byteInputStream.read(tmp, 0, 4);
			// filename length
			byteInputStream.read(tmp, 0, 1);
			int num = Utility.leByte2int(tmp) * 2;

			// file name
			byte[] filename = new byte[num];
			byteInputStream.read(filename, 0, num);
			currentObjInfo.fileName = Utility.bytes2String(filename);
			Log.d("devlog", "C: File Name : " + currentObjInfo.fileName);

			partialGotByte = 0;	
			CentralizedDataStorage.getInstance().setCurrentObject(currentObjInfo);
			
			
			break;
		}
		case DATA_SELECTEDOBJECTHANDLES: {
			byte[] tmp = new byte[4];
			ByteArrayInputStream byteInputStream = new ByteArrayInputStream(data);

			// The raw payload is kept with its leading count, which setSelectedObjectIndex skips
			// when it copies a handle.
			CentralizedDataStorage.getInstance().setSelectedObjectHandles(data.clone());
			// number of objects
			byteInputStream.read(tmp, 0, 4);
			int selectedObjectNumber = Utility.leByte2int(tmp);

			CentralizedDataStorage.getInstance().setSelectedObjectNumber(selectedObjectNumber);
			Log.d("", "C: Number of Selected Object Handles : "
					+ selectedObjectNumber);

			// object handle
			for (int b = 0; b < selectedObjectNumber; b++) {
				byteInputStream.read(tmp, 0, 4);
				Log.d("", "C: Selected Object Handle (" + b + ""
						+ Utility.bytesToHex(tmp));
			}

			break;
		}
		case DATA_THUMB: {
			// store at assigned place
			String pathToStoreFile = CentralizedDataStorage
					.getInstance().getFileStorePath();
			Log.d("", "C: Thumb store at : " + pathToStoreFile);

			// Writes the whole thumbnail to the store path, replacing any earlier file.
			FileOutputStream fos = new FileOutputStream(pathToStoreFile);
			try {
				fos.write(data);
			} finally {
				fos.close();
			}

			break;
		}
		case DATA_PARTIAL: {
			// append at assigned place
			String pathToStoreFile = CentralizedDataStorage
					.getInstance().getFileStorePath();
			Log.d("", "C: Partial Object store at : " + pathToStoreFile);

			@SuppressWarnings("resource")
			FileOutputStream fos = new FileOutputStream(pathToStoreFile, true);
			try {
				fos.write(data);
			} finally {
				fos.close();
			}

			break;
		}
		case DATA_FOCUS_RESULT_LIST: {
			byte[] tmp = new byte[4];
			ByteArrayInputStream byteInputStream = new ByteArrayInputStream(
					data);
			// number of objects
			byteInputStream.read(tmp, 0, 4);
			int numberOfElements = Utility.leByte2int(tmp);
			// Each entry is five 2-byte fields, in order: result, top-left x, top-left y,
			// bottom-right x, bottom-right y.
			ArrayList<FocusResult> focusResultList = new ArrayList<FocusResult>(
					numberOfElements);

			Log.d("", "C: Number of focus elements : " + numberOfElements);

			for (int i = 0; i < numberOfElements; i++) {
				FocusResult tmpFocusResult = new FocusResult();

				byteInputStream.read(tmp, 0, 2);
				tmpFocusResult.mResult = Utility.leByte2int(tmp);

				byteInputStream.read(tmp, 0, 2);
				tmpFocusResult.mTopLeftX = Utility.leByte2int(tmp);

				byteInputStream.read(tmp, 0, 2);
				tmpFocusResult.mTopLeftY = Utility.leByte2int(tmp);

				byteInputStream.read(tmp, 0, 2);
				tmpFocusResult.mBottomRightX = Utility.leByte2int(tmp);

				byteInputStream.read(tmp, 0, 2);
				tmpFocusResult.mBottomRightY = Utility.leByte2int(tmp);

				focusResultList.add(tmpFocusResult);
			}

			CentralizedDataStorage.getInstance().setFocusResultList(	focusResultList);
			break;
		}

		case DATA_QUICKVIEW_IMAGE_OBJECT:
			doParseDataQuickViewImageObject(dataType, data);
			break;
		default:
			break;
		}
	}

	/**
	 * BitmapFactory returns null for bytes it cannot decode. The result, null or not, is stored
	 * and posted to the Handler with what 0x3013.
	 */
	private void doParseDataQuickViewImageObject(DATA dataType, byte[] data) {
		Bitmap quickViewBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
		
		CentralizedDataStorage.getInstance().setLastestQuickView(quickViewBitmap);

		// send message back to Activity to update quickview
		Message msg = CentralizedDataStorage.getInstance().getHandler().obtainMessage();
		msg.obj = quickViewBitmap;
		msg.what = 0x3013;
		CentralizedDataStorage.getInstance().getHandler().sendMessage(msg);

	}

	/**
	 * Sends an outbound data phase under the current transaction ID. First a 20-byte start packet
	 * with the 8-byte total, then data packets of PARTIAL_MAX_BYTE while more than that remains,
	 * then one end packet with the rest. Example: 1,200,000 bytes gives two 524,288-byte data
	 * packets and an end packet of 151,424 bytes whose length field is 151,436. Exactly 524,288
	 * bytes go out entirely in the end packet, because the loop needs strictly more.
	 */
	private void sendData(byte[] data) throws Exception {
		Log.d("", "C: Send Data");

		byte[] data8Byte;

		/* Packet Length (4 bytes) */
		data8Byte = Utility.int2Le4Byte(20);
		mBufOutputStream.write(data8Byte, 0, 4);

		/* Packet Type (4 bytes) */
		data8Byte = Utility.int2Le4Byte(9);
		mBufOutputStream.write(data8Byte, 0, 4);

		/* Transaction ID (4 bytes) */
		int transactionID = CentralizedDataStorage.getInstance().getTransactionID();
		data8Byte = Utility.int2Le4Byte(transactionID);
		mBufOutputStream.write(data8Byte, 0, 4);

		/* Data Length (8 bytes) */
		data8Byte = Utility.int2Le8Byte(data.length);
		mBufOutputStream.write(data8Byte, 0, 8);

		mBufOutputStream.flush();

		/* Data (variable) */
		int sentSize = 0;
		while (data.length - sentSize > PARTIAL_MAX_BYTE) {
			/* Packet Length (4 bytes) */
			data8Byte = Utility.int2Le4Byte(12 + PARTIAL_MAX_BYTE);
			mBufOutputStream.write(data8Byte, 0, 4);

			/* Packet Type(4 bytes) */
			data8Byte = Utility.int2Le4Byte(10);
			mBufOutputStream.write(data8Byte, 0, 4);

			/* Transaction ID(4 bytes) */
			data8Byte = Utility.int2Le4Byte(transactionID);
			mBufOutputStream.write(data8Byte, 0, 4);

			mBufOutputStream.write(data, sentSize, PARTIAL_MAX_BYTE);

			mBufOutputStream.flush();
			sentSize += PARTIAL_MAX_BYTE;
		}

		/* Packet Length (4 bytes) */
		data8Byte = Utility.int2Le4Byte(data.length - sentSize + 12);
		mBufOutputStream.write(data8Byte, 0, 4);

		/* Packet Type(4 bytes) */
		data8Byte = Utility.int2Le4Byte(12);
		mBufOutputStream.write(data8Byte, 0, 4);

		/* Transaction ID(4 bytes) */
		data8Byte = Utility.int2Le4Byte(transactionID);
		mBufOutputStream.write(data8Byte, 0, 4);

		mBufOutputStream.write(data, sentSize, data.length - sentSize);

		mBufOutputStream.flush();
	}

	/**
	 * Same framing as sendData, but the payload is streamed from the file in PARTIAL_MAX_BYTE
	 * chunks. After each full chunk the cancel flag is checked and cleared; if it was set, the
	 * method returns before the end packet is written.
	 */
	private void sendFile(String filePath) throws Exception {
		Log.d("", "C: Send File");

		File file = new File(filePath);
		byte[] bFile = new byte[PARTIAL_MAX_BYTE];
		BufferedInputStream bfis = new BufferedInputStream(new FileInputStream(filePath));
		byte[] data8Byte;

		/* Packet Length (4 bytes) */
		data8Byte = Utility.int2Le4Byte(20);
		mBufOutputStream.write(data8Byte, 0, 4);

		/* Packet Type (4 bytes) */
		data8Byte = Utility.int2Le4Byte(9);
		mBufOutputStream.write(data8Byte, 0, 4);

		/* Transaction ID (4 bytes) */
		int transactionID = CentralizedDataStorage.getInstance().getTransactionID();
		data8Byte = Utility.int2Le4Byte(transactionID);
		mBufOutputStream.write(data8Byte, 0, 4);

		/* Data Length (8 bytes) */
		data8Byte = Utility.int2Le8Byte(file.length());
		mBufOutputStream.write(data8Byte, 0, 8);

		mBufOutputStream.flush();

		/* Data (variable) */
		int sentSize = 0;
		while (file.length() - sentSize > PARTIAL_MAX_BYTE) {
			/* Packet Length (4 bytes) */
			data8Byte = Utility.int2Le4Byte(12 + PARTIAL_MAX_BYTE);
			mBufOutputStream.write(data8Byte, 0, 4);

			/* Packet Type(4 bytes) */
			data8Byte = Utility.int2Le4Byte(10);
			mBufOutputStream.write(data8Byte, 0, 4);

			/* Transaction ID(4 bytes) */
			data8Byte = Utility.int2Le4Byte(transactionID);
			mBufOutputStream.write(data8Byte, 0, 4);

			bfis.read(bFile, 0, PARTIAL_MAX_BYTE);
			mBufOutputStream.write(bFile, 0, PARTIAL_MAX_BYTE);

			mBufOutputStream.flush();
			sentSize += PARTIAL_MAX_BYTE;
			if (checkForCancel()) {
				bfis.close();
				return;
			}
		}

		/* Packet Length (4 bytes) */
		data8Byte = Utility.int2Le4Byte((int) (file.length() - sentSize + 12));
		mBufOutputStream.write(data8Byte, 0, 4);

		/* Packet Type(4 bytes) */
		data8Byte = Utility.int2Le4Byte(12);
		mBufOutputStream.write(data8Byte, 0, 4);

		/* Transaction ID(4 bytes) */
		data8Byte = Utility.int2Le4Byte(transactionID);
		mBufOutputStream.write(data8Byte, 0, 4);

		bfis.read(bFile, 0, PARTIAL_MAX_BYTE);
		// Only file.length() - sentSize bytes of the last buffer are sent.
		mBufOutputStream.write(bFile, 0, (int) (file.length() - sentSize));

		mBufOutputStream.flush();

		bfis.close();
	}

    /**
     * Writes a bare 8-byte header: byte 0 sets the length to 8, byte 4 sets the type, and all
     * other bytes are zero.
     */
    private void probeRequest() throws Exception {
        Log.d("", "C: Probe Request");
        byte[] data = new byte[8];
        data[0] = 0x08;
        data[4] = (byte) 0x0D;

        // packet length and type
        mBufOutputStream.write(data, 0, 8);
        mBufOutputStream.flush();
    }

    /**
     * Waits for a probe response under a 10 s socket timeout and a matching wall-clock limit,
     * logging other packet types. A read timeout or any other exception ends the wait without
     * rethrowing, so a silent camera makes the probe job finish after about 10 s. The 65 s timeout
     * is restored afterwards.
     */
    private void waitProbeResponse() throws Exception {
        boolean active = false;
        Log.d("", "C: Waiting Probe Response");

        mSocket.setSoTimeout(TIMEOUT_PROBE);

        long calculatedTimeLimit =  System.currentTimeMillis() + TIMEOUT_PROBE;
        while (!active) {
            try {
                int iLen = Utility.read4Byte(mBufInputStream);

                // Headers with a length below 8 are skipped, and for the rest only the 8 header
                // bytes are read.
                if (iLen >= 8) {
                    int iType = Utility.read4Byte(mBufInputStream);

                    switch (iType) {
                        case PacketType.PROBE_RESPONSE_PACKET:
                            Log.d("", "C: Probe Response reveived");
                            active = true;
                            break;
                        default:
                            Log.d("", "C: Len : " + iLen + ", Type : 0x" + Integer.toHexString(iType));
                            Log.d("", "C: Unexpected Packet Received??!");
                            break;
                    }
                }
            }
            catch(Exception e){
                Log.d("", "C: Error Exception in waitProbeResponse", e);
                active = true;
            }

            if( System.currentTimeMillis() > calculatedTimeLimit ){
                Log.d("", "C: Error Timeout in waitProbeResponse");
                active = true;
            }
        }

        mSocket.setSoTimeout(TIMEOUT);
    }

	/**
	 * Reads one packet that arrived outside a transaction, then consumes its payload (length minus
	 * the 8 header bytes) so the next read starts on a header. Init fail throws to run's error
	 * path, a probe request is answered, and a type-0 header returns without reading further.
	 * Called after every job and on JOB_SLEEP, so it blocks until a packet arrives or the read
	 * timeout fires.
	 */
	private void defaultParsing() throws Exception {

			int packetType = 0;
			int packetLength = Utility.read4Byte(mBufInputStream);
			if (packetLength > 0) {
				packetType = Utility.read4Byte(mBufInputStream);
				Log.d("", "C: packetLength :" + packetLength + ", packetType : 0x" + Integer.toHexString(packetType));
				switch (packetType) {
					case PacketType.INIT_FAIL_PACKET:
						Log.d("", "C: init Fail");
						CentralizedDataStorage.getInstance().setInitSuccess(false);
						CentralizedDataStorage.getInstance().getHandler().sendEmptyMessage(packetType);
						throw new Exception("init fail");

					case 0: // do nothing since it is invalid
						return;
					case PacketType.PROBE_REQUEST_PACKET:
						Log.d("", "sending probe!!");
						processProbe();
						break;
					case PacketType.INIT_COMMAND_ACK_PACKET:
						Log.d("", "C: init Command Ack");
						// Packet Length
						int iLen = Utility.read4Byte(mBufInputStream);
						int iDataLen = iLen - 8;
						// data
						if (iDataLen > 0) {
							// Connection Number
							byte[] connDummy = new byte[4];
							mBufInputStream.read(connDummy, 0, 4);
							Log.d("", "C: Connection Number : " + Utility.bytesToHex(connDummy));

							// Responder GUID
							byte[] resGUID = new byte[16];
							mBufInputStream.read(resGUID, 0, 16);
							String strGUID = Utility.bytesToHex(resGUID);
							Log.d("", "C: Responder GUID : " + strGUID);
							if (strGUID.equals("")) {
								CentralizedDataStorage.getInstance().setResponseCode(0xA001);
								Log.d("", "C : Not allow for non BenQ Camera");
							}

							// Responder Name

							int iNameLen = Math.max(iDataLen - 4 - 16, 0);
							byte[] resName = new byte[iNameLen];
							mBufInputStream.read(resName, 0, iNameLen);
							String responder = Utility.bytes2String(resName);
							Log.d("", "C: Responder Name : " + responder);
						} else {
							Log.d("", "C: WARNING : No Data??!");
						}
						initCmdReady = 1;
						CentralizedDataStorage.getInstance().setInitSuccess(true);
						break;

					default:
						break;
				}

				// data
				int dataLength = packetLength - 8;
				if (dataLength > 0) {
					byte[] ackData = new byte[dataLength];
					mBufInputStream.read(ackData, 0, dataLength);
					Log.d("", "C: Data :" + Utility.bytesToHex(ackData));
				}

				Log.d("", "C: Received.");
			}
	}
	
	public int getFolderNumber(){
		return CentralizedDataStorage.getInstance().getFolderNumber();
	}
	
	public int getObjectNumber(){
		return CentralizedDataStorage.getInstance().getObjectNumber();
	}

	public int getSelectedObjectNumber(){
		return CentralizedDataStorage.getInstance().getSelectedObjectNumber();
	}
	
	/**
	 * Makes a new current object whose handle is the entry at index in the shared handle list, the
	 * same array rather than a copy. Returns true in every case; if the index has no entry,
	 * SparseArray.get yields null for the handle.
	 */
	protected boolean setCurrentObjectIndex(int index){
        CentralizedDataStorage.getInstance().setCurrentIndex(index);
        CentralizedDataStorage.getInstance().getObjectNumber();

        SparseArray<byte[]> mObjectHandleList =	CentralizedDataStorage.getInstance().getObjectHandleList();
        PTPIPObjectInfo currentObj = new PTPIPObjectInfo();
        currentObj.objectHandle = mObjectHandleList.get(index);
        CentralizedDataStorage.getInstance().setCurrentObject(currentObj);

        return true;
    }
	
	/**
	 * Points the current object at the index-th handle of the raw selected-handles array. The + 1
	 * skips the leading 4-byte count, so index 2 copies bytes 12 to 15. Returns false when the
	 * index is outside 0 to count - 1 or no array has been received.
	 */
	protected boolean setSelectedObjectIndex(int index){
		boolean setSuccess = false;
		PTPIPObjectInfo currentObj = CentralizedDataStorage.getInstance().getCurrentObject();
		byte[] mSelectedObjectHandles = CentralizedDataStorage.getInstance().getSelectedObjectHandles();
		int selectedObjectNumber = CentralizedDataStorage.getInstance().getSelectedObjectNumber();
		
		if(index >= 0 && index < selectedObjectNumber){
			if(null != mSelectedObjectHandles){
				CentralizedDataStorage.getInstance().setSelectedIndex(index);
				// a fresh array: after setCurrentObjectIndex the old one is an entry of the handle list
				currentObj.objectHandle = new byte[4];
				System.arraycopy(mSelectedObjectHandles, (CentralizedDataStorage.getInstance().getSelectedIndex() + 1) * 4, currentObj.objectHandle, 0, 4);
                CentralizedDataStorage.getInstance().setCurrentObject(currentObj);
				setSuccess = true;
			}
		}
		return setSuccess;
	}
	
	public  static String getCurrentFileName(){
		return CentralizedDataStorage.getInstance().getCurrentObject().fileName;
	}
	
	/**
	 * Where thumbnails are written and partial chunks appended; set it before queueing a thumb or
	 * partial job.
	 */
	public  void setStorePath(String path) {
		CentralizedDataStorage.getInstance().setFileStorePath(path);
	}
	
	public int getResponseCode(){
		return CentralizedDataStorage.getInstance().getResponseCode();
	}
	
	public PTPIPObjectInfo getCurrentObjectInfo(){
		return CentralizedDataStorage.getInstance().getCurrentObject();
	}
	
	/**
	 * Sum of the counts that partial responses have reported for the current object.
	 */
	public int getReceivedSize(){
		return partialGotByte;
	}
	
	public void setGPXFileName(String path, String fileName) {
		mGpxPath = path;
		mGpxFileName = fileName;
	}
	
	public void setCancelOperation(){
		CentralizedDataStorage.getInstance().setIsCancelOperation(true);
	}
	
	/**
	 * One-shot cancel check: it returns the flag and clears it in the same call, so only the first
	 * check after setCancelOperation sees true.
	 */
	public boolean checkForCancel(){
		boolean isCancelOperation = CentralizedDataStorage.getInstance().isCancelOperation();
		CentralizedDataStorage.getInstance().setIsCancelOperation(false);
		return isCancelOperation;
	}
	
	public void setFriendlyName(final String aName) {
		mFriendlyName = aName;
	}
	
	/**
	 * Logs each tracked property's code, enabled state, current value and any enumerated values,
	 * in HashMap iteration order.
	 */
	public void printSupportedProperty() {
		Collection<Property> collection = mPropertyMap.values();
		Iterator<Property> iterator = collection.iterator();
		while (iterator.hasNext()) {

			Property prop = iterator.next();
			Log.d("", "C : Code : " + prop.getCode() + ""
					+ prop.getEnable());
			Log.d("", "C : Value : " + prop.getValue());
			int value[] = prop.getSupportedValue();
			if (null != value) {

				Log.d("", "C : Supported Value : ");
				for (int v : value) {
					Log.d("", "" + v);
				}
			}

		}
	}
	
	public void setFlashMode(int index) {
		CentralizedDataStorage.getInstance().setFlashModeIndex(index);
	}
	
	public void setFocalValue(int aFocalValue) {
		CentralizedDataStorage.getInstance().setCurrentFocalValue(aFocalValue);
	}

    // auto download
    public void setNumOfSelectedImages(int aNumOfSelectedImages) {
        CentralizedDataStorage.getInstance().setNumOfSelectedImages(aNumOfSelectedImages);
    }

    /**
     * Inputs for JOB_GET_THUMB_BY_INDEX; both must be non-negative or that job throws.
     */
    public void setCurrentThumbIndex(int aFolderIndex, int aThumbIndex) {
        CentralizedDataStorage.getInstance().setFolderIndex(aFolderIndex);
        CentralizedDataStorage.getInstance().setObjectThumbIndex(aThumbIndex);
    }

    /**
     * Setting false stops run after its current pass, but unlike end it leaves the socket open.
     */
    public void setIsRunning(boolean aIsRunning) {
        this.isRunning = aIsRunning;
        return;
    }

	// Event callback function
	@Override
	public void onEventIncoming(final Event aEvent) {
		// Runs on the caller's thread and only enqueues a quick-view fetch, so the image is read
		// on the worker thread after any jobs already queued. Other event types are ignored.
		final int eventType = aEvent.getType();

		switch(eventType) {
		case Event.QUICKVIEW_COMPLETE:
			this.addJob(JOB.JOB_GET_QUICKVIEW_IMAGE_OBJECT);
			break;
		default:
			;
		}
	}
}
