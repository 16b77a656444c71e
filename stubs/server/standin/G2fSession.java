// Stand-in camera, G2F side: PTP/IP responder (command and event channel) serving the photos StandInCamera holds.
package standin;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import javax.imageio.ImageIO;

public class G2fSession {
	private static final int OK = 0x2001, STORAGE = 0x00010001, FOLDER = 0x00100000, JPEG = 0x3801;
	private static final int[] OPS = { 0x1001, 0x1002, 0x1003, 0x1004, 0x1007, 0x1008, 0x100A, 0x100C, 0x100D, 0x100E,
			0x1014, 0x1016, 0x101B, 0x9001, 0x9002, 0x9003, 0x9011, 0x901A, 0x9021, 0x9031, 0x9040, 0x9041 };
	private static final int[] EVENTS = { 0x4001, 0x4002, 0x4009, 0x400D, 0xC01A };
	private static final int[] PROPS = { 0x5002, 0x5008, 0x500C, 0x5011 };
	private static final int[] FLASHES = { 1, 2, 3 };	// auto, off, on

	private final StandInCamera cam;
	private final List<File> objects = new ArrayList<>();	// handle = index + 1
	private int[] selected = new int[0];
	private volatile OutputStream evOut;
	private OutputStream cmdOut;
	private final int[] focals;	// focal length in 0.01 mm per zoom step of the camera
	private int tid, flash = FLASHES[0];
	private File lastCaptured;

	public G2fSession(StandInCamera cam) {
		this.cam = cam;
		focals = new int[cam.maxZoom + 1];
		for (int i = 0; i < focals.length; i++) focals[i] = 500 + 100 * i;
		sync();
	}

	/** The phone's G2F client sends an all-zero initiator GUID. */
	public static boolean isG2fInit(byte[] packet) {
		if (packet.length < 24 || le(packet, 4, 4) != 1) return false;
		for (int i = 8; i < 24; i++) if (packet[i] != 0) return false;
		return true;
	}

	public void serveCommand(Socket s, byte[] initPacket) throws IOException {
		s.setTcpNoDelay(true);
		cmdOut = s.getOutputStream();
		DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
		if (cam.allow) {
			byte[] name = ptp("StandInCamera");
			// The ack always carries connection number 1 and the same name-based GUID, and
			// initPacket is never read, so every phone gets identical answers.
			send(cmdOut, packet(2, 24 + name.length - 1).putInt(1).put(guid()).put(name, 1, name.length - 1).putInt(0x10000));
		} else {
			send(cmdOut, packet(5, 4).putInt(0));	// rejected by the user
		}
		try {
			while (true) {
				byte[] p = read(in);
				if (le(p, 4, 4) == 0x0D) send(cmdOut, packet(0x0E, 0));
				else if (le(p, 4, 4) == 6) operation(p, in);
			}
		} catch (IOException e) {
			// phone closed the channel
		} finally {
			s.close();
		}
	}

	public void serveEvent(Socket s, byte[] initPacket) throws IOException {
		s.setTcpNoDelay(true);
		OutputStream out = s.getOutputStream();
		send(out, packet(4, 0));
		evOut = out;
		DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
		try {
			while (true) {
				if (le(read(in), 4, 4) == 0x0D) send(out, packet(0x0E, 0));
			}
		} catch (IOException e) {
			// phone closed the channel
		} finally {
			evOut = null;
			s.close();
		}
	}

	/** The user selects every photo on the camera and sends them to the phone. */
	public void push() {
		synchronized (this) {
			sync();
			selected = new int[objects.size()];
			for (int i = 0; i < selected.length; i++) selected[i] = i + 1;
		}
		event(0x4009, 0);
	}

	public void cancel() {
		event(0x4001, 0);
	}

	private void operation(byte[] p, DataInputStream in) throws IOException {
		int op = le(p, 12, 2), p1 = le(p, 18, 4), p2 = le(p, 22, 4), p3 = le(p, 26, 4);
		tid = le(p, 14, 4);
		byte[] out = op == 0x1016 || op == 0x100C || op == 0x100D ? readData(in) : null;
		File f = op == 0x1008 || op == 0x100A || op == 0x101B ? file(p1) : null;
		if (Arrays.stream(OPS).noneMatch(o -> o == op)) {
			respond(0x2005);	// operation not supported
			return;
		}
		if ((op == 0x1008 || op == 0x100A || op == 0x101B) && f == null) {
			respond(0x2009);	// invalid object handle
			return;
		}
		switch (op) {
		case 0x1001: data(deviceInfo()); break;
		case 0x1004: data(u32s(STORAGE)); break;
		case 0x1014:
			byte[] desc = propDesc(p1);
			if (desc == null) {
				respond(0x200A);	// property not supported
				return;
			}
			data(desc);
			break;
		case 0x1016:
			// A focal length that is not in focals gives a negative binarySearch result, so zoom
			// falls back to step 0 instead of being refused. Flash takes any value, even one
			// outside FLASHES.
			if (p1 == 0x5008) cam.zoom = Math.max(0, Arrays.binarySearch(focals, le(out, 0, out.length)));
			if (p1 == 0x500C) flash = le(out, 0, out.length);
			break;
		case 0x1007: data(p2 == 0x3001 ? u32s(FOLDER) : handles()); break;
		case 0x1008: data(objectInfo(f)); break;
		case 0x100A: data(cam.thumbnail(f)); break;
		case 0x101B: {
			byte[] all = Files.readAllBytes(f.toPath());
			int n = Math.max(0, Math.min(p3, all.length - p2));
			data(Arrays.copyOfRange(all, Math.min(p2, all.length), Math.min(p2, all.length) + n));
			respond(OK, n);
			return;
		}
		case 0x9021: synchronized (this) { data(u32s(selected)); } break;
		case 0x9011: data(focus()); break;
		case 0x100E: {
			File shot = cam.capture();
			int h;
			synchronized (this) {
				objects.add(shot);
				h = objects.size();
			}
			lastCaptured = shot;
			respond(OK);
			event(0x4002, h);
			event(0x400D, 0);
			event(0xC01A, h);
			return;
		}
		case 0x901A: data(cam.thumbnail(lastCaptured != null ? lastCaptured : file(objects.size()))); break;
		default:	// session, modes, live view start/stop, downloads, cancel, GPX: acknowledged
		}
		respond(OK);
	}

	private synchronized void sync() {
		for (File f : cam.photos()) if (!objects.contains(f)) objects.add(f);
	}

	private synchronized File file(int handle) {
		return handle >= 1 && handle <= objects.size() ? objects.get(handle - 1) : null;
	}

	private synchronized byte[] handles() {
		sync();
		int[] h = new int[objects.size()];
		for (int i = 0; i < h.length; i++) h[i] = i + 1;
		return u32s(h);
	}

	private byte[] deviceInfo() {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		u16(b, 100);
		u32(b, 0);
		u16(b, 0);
		b.write(0);
		u16(b, 0);
		u16s(b, OPS);
		u16s(b, EVENTS);
		u16s(b, PROPS);
		u16s(b, JPEG);
		u16s(b, 0x3001, JPEG);
		// The serial number is the UUID derived from "StandInCamera", so it is the same for every
		// instance.
		for (String s : new String[] { "StandIn", "StandInCamera", "1.0", uuid().toString() }) b.writeBytes(ptp(s));
		return b.toByteArray();
	}

	private byte[] propDesc(int code) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		u16(b, code);
		if (code == 0x5011) {
			u16(b, 0xFFFF);
			b.write(1);
			String now = date(System.currentTimeMillis());
			b.writeBytes(ptp(now));
			b.writeBytes(ptp(now));
			b.write(0);
			return b.toByteArray();
		}
		int[] values = code == 0x5008 ? focals : code == 0x500C ? FLASHES : code == 0x5002 ? new int[] { 0 } : null;
		if (values == null) return null;
		u16(b, 4);	// UINT16
		b.write(1);
		u16(b, values[0]);
		u16(b, code == 0x5008 ? focals[cam.zoom] : code == 0x500C ? flash : 0);
		b.write(2);	// enumeration
		u16(b, values.length);
		for (int v : values) u16(b, v);
		return b.toByteArray();
	}

	private byte[] objectInfo(File f) throws IOException {
		byte[] thumb = cam.thumbnail(f);
		BufferedImage img = ImageIO.read(f), t = ImageIO.read(new ByteArrayInputStream(thumb));
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		u32(b, STORAGE);
		u16(b, JPEG);
		u16(b, 0);
		u32(b, (int) f.length());
		u16(b, 0x3808);
		u32(b, thumb.length);
		u32(b, t == null ? 0 : t.getWidth());
		u32(b, t == null ? 0 : t.getHeight());
		u32(b, img == null ? 0 : img.getWidth());
		u32(b, img == null ? 0 : img.getHeight());
		u32(b, 24);
		u32(b, FOLDER);
		u16(b, 0);
		u32(b, 0);
		u32(b, 0);
		String date = date(f.lastModified());
		for (String s : new String[] { f.getName(), date, date, "" }) b.writeBytes(ptp(s));
		return b.toByteArray();
	}

	/** S1: one focus area, the centre of the last photo, in focus. */
	private byte[] focus() throws IOException {
		File last = file(objects.size());
		BufferedImage img = last == null ? null : ImageIO.read(last);
		int w = img == null ? 0 : img.getWidth(), h = img == null ? 0 : img.getHeight();
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		u32(b, 1);
		// The area is fixed to the middle quarter of the last photo's frame, not measured. A
		// 4000x3000 photo gives 1500,1125 to 2500,1875; with no photos, every corner is 0.
		for (int v : new int[] { 1, w * 3 / 8, h * 3 / 8, w * 5 / 8, h * 5 / 8 }) u16(b, v);
		return b.toByteArray();
	}

	private byte[] readData(DataInputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		while (true) {
			byte[] p = read(in);
			int type = le(p, 4, 4);
			if (type == 10 || type == 12) b.write(p, 12, p.length - 12);
			if (type == 12) return b.toByteArray();
		}
	}

	/** Start data and one end data packet, each in one write; no data phase for 0 bytes. */
	private void data(byte[] d) throws IOException {
		if (d.length == 0) return;
		send(cmdOut, packet(9, 12).putInt(tid).putLong(d.length));
		send(cmdOut, packet(12, 4 + d.length).putInt(tid).put(d));
	}

	private void respond(int code, int... params) throws IOException {
		ByteBuffer b = packet(7, 6 + 4 * params.length).putShort((short) code).putInt(tid);
		for (int v : params) b.putInt(v);
		send(cmdOut, b);
	}

	/** One event per write, 50 ms apart. */
	private void event(int code, int param) {
		OutputStream o = evOut;
		if (o == null) return;
		try {
			send(o, packet(8, 10).putShort((short) code).putInt(tid).putInt(param));
			// Each event holds the calling thread for 50 ms, so the three events after a capture
			// delay the next command by about 150 ms. A failed send drops the event channel until
			// serveEvent runs again.
			Thread.sleep(50);
		} catch (IOException | InterruptedException e) {
			evOut = null;
		}
	}

	private static byte[] read(DataInputStream in) throws IOException {
		int len = Integer.reverseBytes(in.readInt());
		byte[] p = new byte[Math.max(len, 8)];
		ByteBuffer.wrap(p).order(ByteOrder.LITTLE_ENDIAN).putInt(len);
		in.readFully(p, 4, p.length - 4);
		return p;
	}

	private static ByteBuffer packet(int type, int payload) {
		return ByteBuffer.allocate(8 + payload).order(ByteOrder.LITTLE_ENDIAN).putInt(8 + payload).putInt(type);
	}

	private static void send(OutputStream out, ByteBuffer b) throws IOException {
		synchronized (out) {
			out.write(b.array());
			out.flush();
		}
	}

	private static int le(byte[] b, int off, int n) {
		int v = 0;
		for (int i = Math.min(n, 4) - 1; i >= 0; i--) v = (v << 8) | (b[off + i] & 0xFF);
		return v;
	}

	private static byte[] guid() {
		UUID u = uuid();
		return ByteBuffer.allocate(16).putLong(u.getMostSignificantBits()).putLong(u.getLeastSignificantBits()).array();
	}

	private static UUID uuid() {
		return UUID.nameUUIDFromBytes("StandInCamera".getBytes(StandardCharsets.US_ASCII));
	}

	private static String date(long ms) {
		return new SimpleDateFormat("yyyyMMdd'T'HHmmss").format(new Date(ms));
	}

	/** PTP string: u8 count with the NUL, UTF-16LE, NUL; "" is the single byte 0. */
	private static byte[] ptp(String s) {
		if (s.isEmpty()) return new byte[1];
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(s.length() + 1);
		b.writeBytes((s + "\0").getBytes(StandardCharsets.UTF_16LE));
		return b.toByteArray();
	}

	private static byte[] u32s(int... v) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		u32(b, v.length);
		for (int x : v) u32(b, x);
		return b.toByteArray();
	}

	private static void u16s(ByteArrayOutputStream b, int... v) {
		u32(b, v.length);
		for (int x : v) u16(b, x);
	}

	private static void u16(ByteArrayOutputStream b, int v) {
		b.write(v);
		b.write(v >> 8);
	}

	private static void u32(ByteArrayOutputStream b, int v) {
		u16(b, v);
		u16(b, v >> 16);
	}
}
