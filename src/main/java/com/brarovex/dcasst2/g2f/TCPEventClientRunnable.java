/*
 * Runs the event channel of a PTP/IP camera link on its own thread. It connects to
 * CommonData.DSC_IP on port 15740 and waits until TCPClientRunnable.initCmdReady becomes 1. It
 * then sends an init event request and waits for the ack, answering any probe requests that arrive
 * meanwhile. After that it reads one packet about every 25 ms. Event packets go to processEvent,
 * which updates CentralizedDataStorage, posts messages to its handler and, for some codes, calls
 * the callback. The static initEventReady flag keeps the loop running, and end() clears it and
 * closes the connection.
 */
package com.brarovex.dcasst2.g2f;

import android.os.Message;
import android.util.Log;
import android.util.SparseArray;
import com.brarovex.dcasst2.common.CommonData;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

public class TCPEventClientRunnable implements Runnable {
	private BufferedInputStream    mBufInputStream;
	private BufferedOutputStream   mBufOutputStream;
	private Socket                 mSocket;
	private IEventG2fCallback      mCallback;
	private Event                  mEventRequestObjectTransfer = new Event();
	private Event                  mEventCaptureComplete = new Event();
	private Event                  mEventRequestGPXObject = new Event();
	private Event                  mEventQuickviewComplete = new Event();
	/**
	 * Static, so it is shared by every instance. It becomes true only after the init event ack
	 * arrives. It is false again after end() or after a failed handshake, and the read loop in
	 * run() stops at its next check.
	 */
	static volatile boolean        initEventReady = false;

	// PTP/IP event packet: 8-byte header, 2-byte event code, 4-byte transaction id, up to three 4-byte parameters
	private static final int       MAX_EVENT_PACKET_LENGTH = 8 + 2 + 4 + 3 * 4;

	public TCPEventClientRunnable(IEventG2fCallback callback) {
		mCallback = callback;
	}

	/**
	 * Any failure here is only printed and leaves the streams and socket null. initEventRequest
	 * then returns without writing, and run() still goes on to wait for the ack.
	 */
	public void initSocket() {
		try {
			InetAddress serverAddr = InetAddress.getByName(CommonData.DSC_IP);
			Log.d( "PTP", "CE: Connecting..." );
			mSocket = new Socket(serverAddr, 15740);
			// A read that waits longer than 65 s throws SocketTimeoutException. Inside the event
			// loop that exception is caught and reading starts again.
			mSocket.setSoTimeout( 65000 );
			mBufInputStream = new BufferedInputStream(mSocket.getInputStream());
			mBufOutputStream = new BufferedOutputStream(mSocket.getOutputStream());
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The closes run in order, so if an early close throws, the later ones are skipped. The
	 * finally block still nulls all three fields, and it does so even when initSocket never opened
	 * them.
	 */
	public void end() {
		try {
			initEventReady = false;
			mBufInputStream.close();
			mBufOutputStream.close();
			mSocket.close();
		}
		catch (Exception e) {
			e.printStackTrace();
			Log.d( "PTP", "CE : Exception on ending" );
		}
		finally {
			mBufInputStream = null;
			mBufOutputStream = null;
			mSocket = null;
		}
	}

	@Override
	public void run() {
		initSocket();
		// The event channel does not start its handshake until the command channel reports
		// initCmdReady == 1.
		waitInitialCommandReady() ;

		try {
			initEventRequest();
			waitInitEventAck();
			initEventReady = true;
		}
		catch (Exception e) {
			e.printStackTrace();
			Log.d( "PTP", "CE : Exception" );
			initEventReady = false;
		}

		// Each iteration's exception is logged and swallowed. Only clearing initEventReady ends
		// the loop.
		while (initEventReady) {
			try {
				eventParsing();
				Thread.sleep(25);
			}
			catch (Exception e) {
				e.printStackTrace();
				Log.d( "PTP", "CE : Exception" );
			}
		}

		end();
		Log.d( "PTP", "CE : END RUN" );
	}

	/**
	 * Byte 0 holds 12, the packet's own length (low byte first), and byte 4 holds packet type 3.
	 * Every other byte stays zero.
	 */
	public void initEventRequest() throws Exception {
		byte[] initEvent = new byte[12];
		initEvent[0] = 0x0c;
		initEvent[4] = 0x03;

		if(null == mBufOutputStream) return;
		mBufOutputStream.write(initEvent);
		mBufOutputStream.flush();
		Log.d( "PTP", "CE: Init Event Request" );
	}

	/**
	 * Loops until an INIT_EVENT_ACK_PACKET type is read. A length of zero or less is ignored and
	 * the next 4 bytes are read again. Probes are answered here as well, so the peer's probes are
	 * not left unanswered during the handshake.
	 */
	public void waitInitEventAck() throws Exception {
		int iLen, iType;

		Log.d( "PTP", "CE: Waiting init Event Ack" );

		boolean received = false;
		while (!received) {
			iLen = Utility.read4Byte(mBufInputStream);
			if (iLen > 0) {
				iType = Utility.read4Byte(mBufInputStream);
				Log.d("PTP", "CE: Len : " + iLen + ", Type : 0x" + Integer.toHexString(iType));

				switch (iType) {
					case PacketType.INIT_EVENT_ACK_PACKET:
						Log.d("PTP", "CE: init Event Ack");
						received = true;
						break;
					case PacketType.PROBE_REQUEST_PACKET:
						processProbe();
						break;
					default:
						Log.d("PTP", "CE: ??? Received event before init Event Ack");
						break;
				}
			}
		}
	}

	/**
	 * Polls the static flag every 100 ms with no time limit. An interrupt ends the wait early and
	 * is swallowed, so run() then continues as if the flag were set.
	 */
	public void waitInitialCommandReady() {
		try {
			while (TCPClientRunnable.initCmdReady != 1) {
				Thread.sleep(100);
			}
		}
		catch (InterruptedException e) {}
	}

	/**
	 * Reads the 4-byte length and 4-byte type. Type 8 is passed to processEvent and type 13 to
	 * processProbe. For any other type only these 8 header bytes are consumed.
	 */
	public void eventParsing() throws Exception {
		int iLen, iType;

		iLen = Utility.read4Byte(mBufInputStream);
		if (iLen > 0) {
			iType = Utility.read4Byte(mBufInputStream);

			Log.d( "PTP", "CE: Len :" + iLen + ", Type : 0x" + Integer.toHexString(iType) );

			// event packet
			if(8 == iType) {
				processEvent(iLen);
			}
			// probe request
			if(13 == iType) {
				processProbe();
			}
		}
	}


	/**
	 * Replies with an 8-byte packet holding length 8 in byte 0 and type 0x0e in byte 4.
	 */
	private void processProbe() throws Exception
	{
		Log.d("PTP", "CE: receives a probe req packet");
		byte[] packetProbe = new byte[8];
		packetProbe[0] = 0x08;
		packetProbe[4] = 0x0e;
		mBufOutputStream.write(packetProbe, 0, 8);
		mBufOutputStream.flush();
	}


	/**
	 * length counts the whole packet, including the 8 header bytes that eventParsing has already
	 * read.
	 */
	private void processEvent(int length) throws Exception
	{
		int                            eventCode;
		byte[]                         param;
		byte[]                         eventParam1 = new byte[4];

		// The 8-byte header and the 2-byte event code must fit. A smaller length ends this packet with an
		// IOException, which the loop in run() catches.
		if (length < 10) {
			throw new IOException("Invalid event packet length: " + length);
		}

		eventCode = Utility.read2Byte(mBufInputStream);
		int paramLength = length - 10;
		// At most 16 parameter bytes are kept and the rest are skipped. For example, length 18
		// keeps 8 bytes; length 40 keeps 16 and skips 14.
		param     = new byte[Math.min(paramLength, MAX_EVENT_PACKET_LENGTH - 10)];
		// read may return fewer bytes than asked for, so it is repeated until param is full.
		int paramRead = 0;
		while (paramRead < param.length) {
			int n = mBufInputStream.read(param, paramRead, param.length - paramRead);
			if (n < 0) {
				throw new IOException("End of stream in event parameters");
			}
			paramRead += n;
		}
		// Discards the extra parameter bytes so that the next read starts at the next packet's
		// length field.
		skipBytes(paramLength - param.length);

		// Codes are 0x4000–0x400E and 0xC01A, 0xC031. The event code itself is sent as the handler
		// message's what.
		switch (eventCode)
		{
			case Event.UNDEFINED:
				Log.d("PTP", "CE: Undefined");
				break;

			case Event.CANCEL_TRANSACTION:
				Log.d("PTP", "CE: CancelTransaction");
				// The cancel flag is set before the message is posted, so whatever handles
				// CANCEL_TRANSACTION already sees it set.
				CentralizedDataStorage.getInstance().setIsCancelOperation(true);
				CentralizedDataStorage.getInstance().getHandler().sendEmptyMessage(Event.CANCEL_TRANSACTION);
				break;

			case Event.OBJECT_ADDED:
				Log.d("PTP", "CE: ObjectAdded");
				handleObjectAddedEvent(param);
				Log.d("devlog", "after ObjectAdded objnum = "+CentralizedDataStorage.getInstance().getObjectNumber());
				break;

			case Event.OBJECT_REMOVED:
				Log.d("PTP", "CE: ObjectRemoved");
				break;

			case Event.STORE_ADDED:
				Log.d("PTP", "CE: StoreAdded");
				// The callback receives a new Event with only its default field values.
				Event event = new Event();
				mCallback.onEventIncoming(event);
				break;

			case Event.STORE_REMOVED:
				Log.d("PTP", "CE: StoreRemoved");
				break;

			case Event.DEVICE_PROP_CHANGED:
				Log.d("PTP", "CE: DevicePropChanged");
				// Cases that copy param[4..7] need at least 8 parameter bytes (length ≥ 18).
				// Otherwise arraycopy throws, and the loop in run() catches it.
				System.arraycopy(param, 4, eventParam1, 0, 4);
				break;

			case Event.OBJECT_INFO_CHANGED:
				Log.d( "PTP", "CE: ObjectInfoChanged" );
				break;

			case Event.DEVICE_INFO_CHANGED:
				Log.d( "PTP", "CE: DeviceInfoChanged" );
				break;

			case Event.REQUEST_OBJECT_TRANSFER:
				Log.d( "PTP", "CE: RequestObjectTransfer" );
				// Each event kind reuses one Event object per instance, so setStatus(1) stays set
				// across later events.
				mEventRequestObjectTransfer.setStatus(1);
				System.arraycopy(param, 4, eventParam1, 0, 4);
                CentralizedDataStorage.getInstance().getHandler().sendEmptyMessage(Event.REQUEST_OBJECT_TRANSFER);
				break;

			case Event.STORE_FULL:
				Log.d( "PTP", "CE: StoreFull" );
                CentralizedDataStorage.getInstance().getHandler().sendEmptyMessage(Event.STORE_FULL);
				break;

			case Event.DEVICE_RESET:
				Log.d( "PTP", "CE: DeviceReset" );
				break;

			case Event.STORAGE_INFO_CHANGED:
				Log.d( "PTP", "CE: StorageInfoChanged" );
				break;

			case Event.CAPTURE_COMPLETE:
				Log.d( "PTP", "CE: CaptureComplete" );
				mEventCaptureComplete.setStatus(1);
				System.arraycopy(param, 4, eventParam1, 0, 4);
                
                CentralizedDataStorage.getInstance().getHandler().sendEmptyMessage(Event.CAPTURE_COMPLETE);
                Log.d("devlog", "after CaptureComplete objnum = "+CentralizedDataStorage.getInstance().getObjectNumber());
				break;

			case Event.UNREPORTED_STATUS:
				Log.d( "PTP", "CE: UnreportedStatus" );
				break;

			case Event.QUICKVIEW_COMPLETE:
				Log.d( "PTP", "CE: QuickViewComplete" );
				// The object number and current index each go up by one before the callback and
				// the message. For example, 5 and 4 become 6 and 5, and receivers read those
				// updated values.
				CentralizedDataStorage.getInstance().setObjectNumber(CentralizedDataStorage.getInstance().getObjectNumber()+1);
				CentralizedDataStorage.getInstance().setCurrentIndex(CentralizedDataStorage.getInstance().getCurrentIndex()+1);

				mEventQuickviewComplete.setStatus(1);
				mEventQuickviewComplete.setType(eventCode);
				mCallback.onEventIncoming(mEventQuickviewComplete);
				CentralizedDataStorage.getInstance().getHandler().sendEmptyMessage(Event.QUICKVIEW_COMPLETE);
				Log.d("devlog", "after QUICKVIEW_COMPLETE objnum = "+CentralizedDataStorage.getInstance().getObjectNumber());
				break;

			case Event.REQUEST_GPX_OBJECT:
				Log.d( "PTP", "CE: RequestGPXObject" );
				mEventRequestGPXObject.setStatus(1);
                
                CentralizedDataStorage.getInstance().getHandler().sendEmptyMessage(Event.REQUEST_GPX_OBJECT);
				break;


			default:
				Log.d( "PTP", "CE: Unknown Event" );
				break;
		}
	}

	/**
	 * skip may return 0 without reaching end of stream. One byte is then read to make progress,
	 * for example skipping 14 bytes one at a time. At end of stream it returns quietly with the
	 * remaining count unskipped.
	 */
	private void skipBytes(long count) throws IOException {
		while (count > 0) {
			long skipped = mBufInputStream.skip(count);
			if (skipped <= 0) {
				if (mBufInputStream.read() < 0) {
					return;
				}
				skipped = 1;
			}
			count -= skipped;
		}
	}

	/**
	 * Copies param[4..7] as the new object's handle, so at least 8 parameter bytes are needed.
	 * Otherwise arraycopy throws and the loop in run() catches it.
	 */
	private void handleObjectAddedEvent(byte[] param) {
		Log.d( "PTP", "CE: ObjectAdded");
		PTPIPObjectInfo newObjectInfo = new PTPIPObjectInfo();
		System.arraycopy(param, 4, newObjectInfo.objectHandle, 0, 4);

        // Register the new object's handle in the handle list
        CentralizedDataStorage.getInstance().setCurrentObject(newObjectInfo);
        SparseArray<byte[]> objectList = CentralizedDataStorage.getInstance().getObjectHandleList();
        Log.d("devlog", "before objectAdded: objectList.size()"+objectList.size());
        // The key is the current size, so handles added only here get keys 0, 1, 2 and so on. For
        // example, a list of size 3 stores the new handle at key 3.
        objectList.put(objectList.size(), newObjectInfo.objectHandle);
        Log.d("devlog", "after objectAdded: objectList.size()"+objectList.size());
        
        Message msg = CentralizedDataStorage.getInstance().getHandler().obtainMessage();
        // The message carries the same handle array that is stored in the list, not a copy, with
        // what fixed at 16386.
        msg.obj = newObjectInfo.objectHandle;
        msg.what = 16386;
        CentralizedDataStorage.getInstance().getHandler().sendMessage(msg);
	}
}
