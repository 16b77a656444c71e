package com.brarovex.dcasst2.g2f;

import static java.nio.charset.StandardCharsets.UTF_16LE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.brarovex.dcasst2.AppRunner;
import com.brarovex.dcasst2.Phone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The PTP/IP rules the G2F jobs rest on, against a camera end played by the test on loopback. */
@RunWith(AppRunner.class)
public class G2fProtocolTest {
	ServerSocket server;
	final List<Socket> peers = new ArrayList<>();
	/**
	 * Holds jobs in the order the client finishes them. A cancel shows up as JOB_EXCEPTION_RAISED,
	 * so the next poll's assertion fails on it.
	 */
	final BlockingQueue<JOB> done = new LinkedBlockingQueue<>();
	/**
	 * Holds handler output in order: each message's what, followed by its obj when that is not
	 * null.
	 */
	final List<Object> messages = new ArrayList<>();
	final IJobDoneCallback jobs = new IJobDoneCallback() {
		public void onJobDone(JOB job) {
			done.add(job);
		}

		public void cancel() {
			done.add(JOB.JOB_EXCEPTION_RAISED);
		}

		public void start() {
		}
	};

	@Before
	public void setUp() throws Exception {
		Phone.boot();
		G2fCameraJobsTest.freshStore();
		// Installed on the fresh store so that messages the client posts land in the list on the
		// main looper.
		CentralizedDataStorage.getInstance().setHandler(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message m) {
				messages.add(m.what);
				if (m.obj != null)
					messages.add(m.obj);
			}
		});
		// The clients connect to this port. Accepting times out after 10 s, so a client that never
		// connects fails the test instead of hanging it.
		server = new ServerSocket(15740, 5, InetAddress.getByName("127.0.0.1"));
		server.setSoTimeout(10000);
	}

	@After
	public void tearDown() throws IOException {
		// initCmdReady is static, and the events test sets it to 1, so it is reset for later
		// tests.
		TCPClientRunnable.initCmdReady = 0;
		for (Socket s : peers)
			s.close();
		server.close();
	}

	Socket accept() throws IOException {
		Socket s = server.accept();
		s.setSoTimeout(10000);
		peers.add(s);
		return s;
	}

	/**
	 * Low byte first, for example le(0x2001, 2) gives the bytes 0x01, 0x20.
	 */
	static byte[] le(long v, int n) {
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++)
			b[i] = (byte) (v >> 8 * i);
		return b;
	}

	static byte[] cat(byte[]... parts) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (byte[] p : parts)
			b.writeBytes(p);
		return b.toByteArray();
	}

	/**
	 * The length counts the header. For example, packet(7, le(0x2001, 2), tid) is 8 + 6 = 14
	 * bytes, with 14 in its first four bytes.
	 */
	static byte[] packet(int type, byte[]... payload) {
		byte[] p = cat(payload);
		return cat(le(8 + p.length, 4), le(type, 4), p);
	}

	/**
	 * A count byte of characters, including the terminator, then UTF-16LE. For example, "Phone ü"
	 * gives 8 followed by 16 bytes, and "" gives 1 followed by two zero bytes.
	 */
	static byte[] ptpString(String s) {
		return cat(new byte[] { (byte) (s.length() + 1) }, (s + "\0").getBytes(UTF_16LE));
	}

	/** One packet as the phone framed it; its length field is trusted. */
	static byte[] read(Socket s) throws IOException {
		DataInputStream in = new DataInputStream(s.getInputStream());
		byte[] head = new byte[8];
		in.readFully(head);
		// Arrays.copyOf widens the 8-byte head to the full length with zeros. readFully then fills
		// the bytes from 8 onward.
		byte[] p = Arrays.copyOf(head, (int) value(head, 0, 4));
		in.readFully(p, 8, p.length - 8);
		return p;
	}

	/**
	 * The inverse of le(): it walks from the last byte down, so the bytes 78 56 34 12 give
	 * 0x12345678.
	 */
	static long value(byte[] b, int off, int n) {
		long v = 0;
		for (int i = n - 1; i >= 0; i--)
			v = v << 8 | (b[off + i] & 0xFF);
		return v;
	}

	static void send(Socket s, byte[]... packets) throws IOException {
		s.getOutputStream().write(cat(packets));
	}

	/** Reads an operation request, checks its code, answers OK for its transaction; returns the request. */
	static byte[] answer(Socket s, int opCode) throws IOException {
		// A request is 30 bytes: the 8-byte header, four more bytes, the 2-byte code at 12, the
		// transaction id at 14 and three 4-byte parameters from 18. The OK reply echoes that
		// transaction id.
		byte[] op = read(s);
		assertEquals(30, op.length);
		assertEquals(6, value(op, 4, 4));
		assertEquals(opCode, value(op, 12, 2));
		send(s, packet(7, le(0x2001, 2), Arrays.copyOfRange(op, 14, 18)));
		return op;
	}

	@Test
	public void commandPacketsAreFramedLittleEndianWithPtpStrings() throws Exception {
		TCPClientRunnable c = new TCPClientRunnable(jobs);
		// A non-ASCII name checks that strings go out as UTF-16LE with a character count.
		c.setFriendlyName("Phone ü");
		new Thread(c).start();
		c.addJob(JOB.JOB_CONNECT);
		c.addJob(JOB.JOB_INIT);
		Socket cam = accept();
		// The first packet, type 1, carries 16 zero bytes, the name and le(1, 4).
		assertArrayEquals(packet(1, new byte[16], ptpString("Phone ü"), le(1, 4)), read(cam));
		// This one type 2 reply lets both CONNECT and INIT finish.
		send(cam, packet(2, le(1, 4), new byte[16], "Cam\0".getBytes(UTF_16LE), le(0x10000, 4)));
		assertEquals(JOB.JOB_CONNECT, done.poll(10, TimeUnit.SECONDS));
		assertEquals(JOB.JOB_INIT, done.poll(10, TimeUnit.SECONDS));

		// data in: start data, then data and end data packets that split the payload
		c.addJob(JOB.JOB_BROWSE_GETOBJECTHANDLES);
		byte[] op = read(cam);
		// The first browse request has 0x3001 as its second parameter. The client then asks again
		// with 0xFFFFFFFF under the next transaction id.
		assertEquals(0x3001, value(op, 22, 4));
		byte[] tid = Arrays.copyOfRange(op, 14, 18);
		// Start data announces 8 bytes, and end data carries a list of one value, 0x100000.
		send(cam, packet(9, tid, le(8, 8)), packet(12, tid, le(1, 4), le(0x100000, 4)), packet(7, le(0x2001, 2), tid));
		op = read(cam);
		assertEquals(0xFFFFFFFFL, value(op, 22, 4));
		assertEquals(value(tid, 0, 4) + 1, value(op, 14, 4));
		tid = Arrays.copyOfRange(op, 14, 18);
		byte[] handles = cat(le(2, 4), le(0x12345678, 4), le(0x42, 4));
		// The 12-byte handle list (count 2, then 0x12345678 and 0x42) is split after 6 bytes, in
		// the middle of the first handle, so the client must join the data and end data payloads.
		send(cam, packet(9, tid, le(12, 8)), packet(10, tid, Arrays.copyOf(handles, 6)), packet(12, tid, Arrays.copyOfRange(handles, 6, 12)),
				packet(7, le(0x2001, 2), tid));
		assertEquals(JOB.JOB_BROWSE_GETOBJECTHANDLES, done.poll(10, TimeUnit.SECONDS));
		assertEquals(2, c.getObjectNumber());
		assertArrayEquals(le(0x42, 4), CentralizedDataStorage.getInstance().getObjectHandleList().get(1));

		c.setCurrentObjectIndex(1);
		c.addJob(JOB.JOB_BROWSE_GETOBJECTINFO);
		op = read(cam);
		// setCurrentObjectIndex(1) makes the info request carry handle 0x42 as its first
		// parameter.
		assertEquals(0x42, value(op, 18, 4));
		tid = Arrays.copyOfRange(op, 14, 18);
		// objectCompressedSize, 1234567, sits at byte 8 of this block, and the file name starts at
		// byte 52, after the fixed fields.
		byte[] info = cat(le(0x10001, 4), le(0x3801, 2), le(0, 2), le(1234567, 4), le(0x3808, 2), le(900, 4), new byte[20], le(0x100000, 4),
				le(0, 2), le(0, 4), le(0, 4), ptpString("Fötö_2.JPG"), ptpString(""), ptpString(""), ptpString(""));
		send(cam, packet(9, tid, le(info.length, 8)), packet(12, tid, info), packet(7, le(0x2001, 2), tid));
		assertEquals(JOB.JOB_BROWSE_GETOBJECTINFO, done.poll(10, TimeUnit.SECONDS));
		assertEquals("Fötö_2.JPG", c.getCurrentObjectInfo().fileName);
		assertEquals(1234567, c.getCurrentObjectInfo().objectCompressedSize);

		// a push selects other handles; the browsed list keeps its own
		c.addJob(JOB.JOB_BROWSE_GETSELECTEDOBJECTHANDLES);
		// The request is not checked here; only its transaction id is echoed back.
		tid = Arrays.copyOfRange(read(cam), 14, 18);
		send(cam, packet(9, tid, le(8, 8)), packet(12, tid, le(1, 4), le(0x77, 4)), packet(7, le(0x2001, 2), tid));
		assertEquals(JOB.JOB_BROWSE_GETSELECTEDOBJECTHANDLES, done.poll(10, TimeUnit.SECONDS));
		// Selecting index 0 makes the current object 0x77, while the browsed list's second entry
		// stays 0x42.
		assertTrue(c.setSelectedObjectIndex(0));
		assertArrayEquals(le(0x77, 4), CentralizedDataStorage.getInstance().getCurrentObject().objectHandle);
		assertArrayEquals(le(0x42, 4), CentralizedDataStorage.getInstance().getObjectHandleList().get(1));

		// half-press: a list of one focus area
		c.addJob(JOB.JOB_INITIATES1);
		op = read(cam);
		assertEquals(0x9011, value(op, 12, 2));
		tid = Arrays.copyOfRange(op, 14, 18);
		// A count of 1, then five 2-byte values. The fourth value, 50, becomes mBottomRightX.
		byte[] focus = cat(le(1, 4), le(1, 2), le(30, 2), le(20, 2), le(50, 2), le(40, 2));
		send(cam, packet(9, tid, le(focus.length, 8)), packet(12, tid, focus), packet(7, le(0x2001, 2), tid));
		assertEquals(JOB.JOB_INITIATES1, done.poll(10, TimeUnit.SECONDS));
		assertEquals(1, CentralizedDataStorage.getInstance().getFocusResultList().size());
		assertEquals(50, CentralizedDataStorage.getInstance().getFocusResultList().get(0).mBottomRightX);

		// data out: the request, start data with the size, end data with the value
		c.setFlashMode(3);
		c.addJob(JOB.JOB_SET_FLASH_MODE);
		op = read(cam);
		assertEquals(0x1016, value(op, 12, 2));
		assertEquals(0x500C, value(op, 18, 4));
		tid = Arrays.copyOfRange(op, 14, 18);
		// Start data with a length of 2, then end data holding mode 3 as two bytes, all before the
		// camera answers.
		assertArrayEquals(packet(9, tid, le(2, 8)), read(cam));
		assertArrayEquals(packet(12, tid, le(3, 2)), read(cam));
		send(cam, packet(7, le(0x2001, 2), tid));
		assertEquals(JOB.JOB_SET_FLASH_MODE, done.poll(10, TimeUnit.SECONDS));
		c.end();
	}

	@Test
	public void eventsSentTogetherAreEachParsedAndProbesAnswered() throws Exception {
		List<Integer> events = new ArrayList<>();
		// The listener records only event types, while messages gets every event code through the
		// handler.
		TCPEventClientRunnable e = new TCPEventClientRunnable(ev -> events.add(ev.getType()));
		TCPClientRunnable.initCmdReady = 1;
		new Thread(e).start();
		Socket cam = accept();
		// The event channel opens with type 3 and a zero value, and type 4 accepts it.
		assertArrayEquals(packet(3, le(0, 4)), read(cam));
		send(cam, packet(4));
		// 18 bytes: the 8-byte header, code 0x4002, transaction 5 and one parameter. Only the
		// first 14 bytes go out now, so the parameter arrives in a later write joined to three
		// more packets.
		byte[] split = packet(8, le(0x4002, 2), le(5, 4), le(0xABCD, 4));
		send(cam, Arrays.copyOf(split, 14));	// the first event's parameter arrives later
		Thread.sleep(200);
		send(cam, Arrays.copyOfRange(split, 14, 18), packet(8, le(0xC01A, 2), le(5, 4), le(4, 4)),
				packet(8, le(0x4001, 2), le(6, 4), le(0, 4)), packet(0x0D));
		// The trailing 0x0D probe gets a 0x0E answer even though three events came in the same
		// read.
		assertArrayEquals(packet(0x0E), read(cam));
		// Idles the main looper until four messages have arrived or 10 s have passed.
		for (long end = System.currentTimeMillis() + 10000; messages.size() < 4 && System.currentTimeMillis() < end; Thread.sleep(20))
			shadowOf(Looper.getMainLooper()).idle();
		// 0x4002 arrives as 16386, followed by its parameter as obj. The other two events give
		// 49178 (0xC01A) and 16385 (0x4001), with no obj.
		assertEquals(16386, messages.get(0));
		assertArrayEquals(le(0xABCD, 4), (byte[]) messages.get(1));
		assertEquals(Arrays.asList(49178, 16385), messages.subList(2, 4));
		// Of the three events, only one reaches the listener, as QUICKVIEW_COMPLETE, and the
		// store's cancel flag is left set.
		assertEquals(Arrays.asList(Event.QUICKVIEW_COMPLETE), events);
		assertTrue(CentralizedDataStorage.getInstance().isCancelOperation());
		e.end();
	}

	@Test
	public void queuedJobsRunInTurnWhileTheCameraProbes() throws Exception {
		TCPClientRunnable c = new TCPClientRunnable(jobs);
		new Thread(c).start();
		// CONNECT finishes once the socket opens. Three more jobs are queued before any reply is
		// sent.
		c.addJob(JOB.JOB_CONNECT);
		Socket cam = accept();
		c.addJob(JOB.JOB_STOP_RTSP);
		c.addJob(JOB.JOB_CANCEL);
		c.addJob(JOB.JOB_STOP_RTSP);
		byte[] op = read(cam);
		// A probe arrives in the middle of the transaction and must be answered before the OK.
		send(cam, packet(0x0D));
		assertArrayEquals(packet(0x0E), read(cam));
		send(cam, packet(7, le(0x2001, 2), Arrays.copyOfRange(op, 14, 18)));
		op = read(cam);
		// The second job's request has code 0x9031.
		assertEquals(0x9031, value(op, 12, 2));
		send(cam, packet(7, le(0x2019, 2), Arrays.copyOfRange(op, 14, 18)), packet(0x0D));	// busy, with its transaction
		// The busy answer still completes the CANCEL job, and the probe sent after it is answered
		// as well.
		assertArrayEquals(packet(0x0E), read(cam));
		// The last job, the second STOP_RTSP, sends 0x9003.
		answer(cam, 0x9003);
		for (JOB j : new JOB[] { JOB.JOB_CONNECT, JOB.JOB_STOP_RTSP, JOB.JOB_CANCEL, JOB.JOB_STOP_RTSP })
			assertEquals(j, done.poll(10, TimeUnit.SECONDS));
		c.end();
	}

	@Test
	public void anUnansweredRequestFailsAtItsWaitLimit() throws Exception {
		// A real session through PTPIPFunction. Init runs on its own thread because it blocks
		// until the camera end answers.
		PTPIPFunction f = PTPIPFunction.getInstance();
		f.start();
		f.WiFiPTPIPSetFriendlyName("phone");
		f.WiFiAPInit();
		Thread init = new Thread(() -> {
			try {
				f.WiFiPTPIPInit();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		init.start();
		Socket cam = accept();
		read(cam);
		send(cam, packet(2, le(1, 4), new byte[16], "Cam\0".getBytes(UTF_16LE), le(0x10000, 4)));
		// The second connection is the event channel.
		Socket events = accept();
		read(events);
		send(events, packet(4));
		// Init sends these seven requests in this order, and each is answered OK.
		for (int op : new int[] { 0x1001, 0x1002, 0x1004, 0x1014, 0x1014, 0x1014, 0x1014 })
			answer(cam, op);
		init.join(10000);

		long start = System.currentTimeMillis();
		String failure = null;
		try {
			// Nothing answers this request, so the call throws at its wait limit, which here falls
			// between 4 and 6 s.
			f.WiFiStopRTSP();
		} catch (Exception e) {
			failure = e.getMessage();
		}
		long waited = System.currentTimeMillis() - start;
		assertEquals("time out JOB_STOP_RTSP", failure);
		assertTrue(waited >= 4000 && waited < 6000);
		// The request still went out before the timeout. It is read and answered late so the end
		// request is the next one on the socket.
		byte[] op = read(cam);
		assertEquals(0x9003, value(op, 12, 2));
		send(cam, packet(7, le(0x2001, 2), Arrays.copyOfRange(op, 14, 18)));
		// WiFiPTPIPEnd runs on its own thread because it waits for the 0x1003 answer given below.
		Thread end = new Thread(() -> {
			try {
				f.WiFiPTPIPEnd();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		end.start();
		answer(cam, 0x1003);
		end.join(10000);
	}
}
