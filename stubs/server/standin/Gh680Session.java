// Stand-in camera, GH680 side (a device): PTP/IP responder (command and event channel) serving the photos StandInCamera holds.
package standin;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class Gh680Session {
	static final int STORAGE = 0x00010001, FOLDER = 0x00100000, JPEG = 0x3801, ASSOC = 0x3001;
	static final int PROP_MAX_ZOOM = 0xDA28, PROP_FLASH_COVER = 0xDA11, PROP_DSC_MODE = 0xDA21;
	private static final int[] OPS = {0x1001, 0x1002, 0x1003, 0x1004, 0x1005, 0x1006, 0x1007, 0x1008, 0x1009, 0x100A, 0x100E, 0x1015, 0x1016, 0x101B,
			0x9001, 0x9002, 0x9003, 0x9011, 0x9012, 0x9021, 0x9706, 0x9707, 0x9A01, 0x9A02, 0x9B11, 0x9B12};
	private static final AtomicInteger conns = new AtomicInteger();
	private final StandInCamera cam;
	private final int conn = conns.incrementAndGet();
	private final Map<Integer, Integer> props = new HashMap<>();
	private final Map<String, Integer> handles = new HashMap<>();
	private final SimpleDateFormat stamp = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
	private int nextHandle = 1;
	private long clock;
	private String imageSize = "640x480";
	private volatile int[] selected = new int[0];
	private volatile OutputStream ev;
	private OutputStream out;

	public Gh680Session(StandInCamera cam) {
		this.cam = cam;
		int[] p = {0x5001, 100, 0x5002, 0x8001, 0x5005, 2, 0x5007, 280, 0x500A, 2, 0x500B, 2, 0x500C, 1, 0x5010, 0, PROP_FLASH_COVER, 1, PROP_DSC_MODE, 1,
				0xDA22, 0, 0xDA23, 0, 0xDA24, 1, 0xDA25, 0, 0xDA26, 0, 0xDA27, 0, 0xDA29, 1, 0xDA2B, 0, 0xDA31, 1, 0xDA32, 0, 0xDA33, 0, 0xDA34, 0, 0xDA35, 1};
		for (int i = 0; i < p.length; i += 2) props.put(p[i], p[i + 1]);
	}

	public void serveCommand(Socket s, byte[] init) throws IOException {
		int l = Math.min(init[24] & 0xFF, (init.length - 25) / 2);
		StandInCamera.log("GH680 connect " + conn + " from " + new String(init, 25, 2 * l, StandardCharsets.UTF_16LE));
		DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
		out = new BufferedOutputStream(s.getOutputStream(), 65536);
		Le ack = new Le().u32(conn);
		// The GUID bytes are the low byte of the folder path's hash shifted by 0 to 15 bits, so
		// they repeat for the same folder. The connection number counts sessions made in this
		// process.
		for (int i = 0; i < 16; i++) ack.u8(cam.folder.getAbsolutePath().hashCode() >> i);
		packet(2, ack.str("Stand-in camera").u32(0x00010000).toByteArray(), null, 0, 0);
		out.flush();
		while (true) {
			byte[] p = read(in);
			if (le(p, 4, 4) != 6) continue;
			int op = le(p, 12, 2), tid = le(p, 14, 4);
			int[] a = new int[5];
			for (int i = 0; i < 5 && 22 + 4 * i <= p.length; i++) a[i] = le(p, 18 + 4 * i, 4);
			byte[] data = le(p, 8, 4) == 2 ? readData(in) : null;
			StandInCamera.log(String.format("GH680 op 0x%04X %08X %08X %08X", op, a[0], a[1], a[2]));
			op(op, tid, a, data);
			out.flush();
		}
	}

	public void serveEvent(Socket s, byte[] init) throws IOException {
		OutputStream o = s.getOutputStream();
		// An event channel is accepted only when its connection number matches this session's. Any
		// other gets a failure packet, and the method returns.
		if (le(init, 8, 4) != conn) {
			o.write(new Le().u32(12).u32(5).u32(1).toByteArray());
			return;
		}
		o.write(new Le().u32(8).u32(4).toByteArray());
		o.flush();
		ev = o;
		DataInputStream in = new DataInputStream(s.getInputStream());
		try {
			while (true) {
				byte[] p = read(in);
				if (le(p, 4, 4) == 13) synchronized (o) {
					o.write(new Le().u32(8).u32(14).toByteArray());
				}
				else if (le(p, 4, 4) == 8) StandInCamera.log(String.format("GH680 phone event 0x%04X", le(p, 8, 2)));
			}
		} finally {
			ev = null;
		}
	}

	// The camera's user sends the photos it holds now to the phone.
	public void push() {
		int[] h = cam.photos().stream().mapToInt(this::handle).toArray();
		selected = h;
		event(0xC101, h.length);
	}

	public void cancel() {
		selected = new int[0];
		event(0xC102, 0);
	}

	// The camera's user opens or closes the flash cover.
	public void cover(boolean open) {
		props.put(PROP_FLASH_COVER, open ? 1 : 0);
		event(0xCA03, open ? 1 : 0);
	}

	private void op(int op, int tid, int[] a, byte[] data) throws IOException {
		List<File> ps = cam.photos();
		switch (op) {
		case 0x1001:
			Le d = new Le().u16(100).u32(0).u16(0).str("").u16(props.get(0x5002)).arr16(OPS).arr16(0x4002, 0x400D, 0xC101, 0xC102, 0xCA02, 0xCA04);
			int[] pc = props.keySet().stream().mapToInt(i -> i).sorted().toArray();
			data(tid, d.arr16(pc).arr16(JPEG).arr16(ASSOC, JPEG).str("Stand-in").str("Stand-in camera").str("1.0").str(String.valueOf(conn)));
			break;
		case 0x1002:
			resp(tid, 0x2001);
			boolean allowed = cam.allow;
			// The allow answer is read when the session opens and is sent as event 0xCA02 half a
			// second later on another thread. If no event channel exists by then, it is only
			// logged.
			StandInCamera.thread(() -> {	// the camera's user answers its prompt a moment later
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					return;
				}
				event(0xCA02, allowed ? 1 : 0);
				StandInCamera.log("GH680 session open, " + (allowed ? "allowed" : "denied"));
			});
			break;
		case 0x1004:
			data(tid, new Le().arr(STORAGE));
			break;
		case 0x1005: {
			File f = cam.folder;
			long free = f.getUsableSpace();
			data(tid, new Le().u16(4).u16(2).u16(0).u32(f.getTotalSpace()).u32(f.getTotalSpace() >> 32).u32(free).u32(free >> 32).u32(shotsLeft(ps)).str("SD").str(f.getName()));
			break;
		}
		case 0x1006:
		case 0x1007: {
			boolean store = a[0] == STORAGE || a[0] == -1;
			int[] h = store ? list(a[1], a[2], ps) : null;
			if (h == null) resp(tid, store ? 0x201A : 0x2008);
			else if (op == 0x1006) resp(tid, 0x2001, h.length);
			else data(tid, new Le().arr(h));
			break;
		}
		case 0x1008: {
			Le info = info(a[0], ps);
			if (info == null) resp(tid, 0x2009);
			else data(tid, info);
			break;
		}
		case 0x1009:
		case 0x101B: {
			File f = file(a[0], ps);
			if (f == null) {
				resp(tid, 0x2009);
				break;
			}
			byte[] b = Files.readAllBytes(f.toPath());
			int off = op == 0x1009 ? 0 : (int) Math.min(a[1] & 0xFFFFFFFFL, b.length);
			data(tid, b, off, op == 0x1009 ? b.length : (int) Math.min(b.length - off, a[2] & 0xFFFFFFFFL), 65536);
			break;
		}
		case 0x100A:
		case 0x9707: {
			File f = file(a[0], ps);
			if (f == null) resp(tid, a[0] == FOLDER ? 0x2010 : 0x2009);
			else data(tid, new Le().bytes(cam.thumbnail(f)));
			break;
		}
		case 0x100E: {
			if (shotsLeft(ps) == 0) {
				resp(tid, 0x200C);
				break;
			}
			File f = cam.capture();
			resp(tid, 0x2001);
			out.flush();
			event(0x4002, handle(f));
			event(0x400D, 0);
			break;
		}
		case 0x1015:
			// The clock is the host time plus the offset last set through 0x1016, so setting this
			// property never changes the host clock.
			if (a[0] == 0x5011) data(tid, new Le().chars(stamp.format(new Date(System.currentTimeMillis() + clock))));
			else if (a[0] == 0x5003) data(tid, new Le().chars(imageSize));
			else if (a[0] == 0x5008) data(tid, new Le().u16(100 + 20 * cam.zoom));
			else if (a[0] == PROP_MAX_ZOOM) data(tid, new Le().u16(cam.maxZoom).u16(0));
			else if (props.containsKey(a[0])) data(tid, new Le().u16(props.get(a[0])));
			else resp(tid, 0x200A);
			break;
		case 0x1016:
			resp(tid, data == null ? 0x201D : setProp(a[0], data));
			break;
		case 0x9001: {
			RtspServer.Frame f = cam.rtspFrame();
			resp(tid, 0x2001, 26, f.w, f.h);
			break;
		}
		case 0x9003:
			resp(tid, 0x2001);
			out.flush();
			event(0xCA04, 0);
			break;
		case 0x9011:
			if (shotsLeft(ps) == 0) resp(tid, 0x200C);
			else data(tid, focus());
			break;
		case 0x9021:
			data(tid, new Le().arr(selected));
			break;
		case 0x9706: // the app sends the seek bar's move, a relative step (CameraActivity)
			// Steps outside 0..maxZoom are refused whole, not clamped. At zoom 3 of 4, a step of
			// +2 gives 0x201D and leaves zoom at 3.
			if (cam.zoom + a[0] < 0 || cam.zoom + a[0] > cam.maxZoom) resp(tid, 0x201D);
			else {
				cam.zoom += a[0];
				resp(tid, 0x2001);
			}
			break;
		case 0x9A01: {
			RtspServer.Frame f = cam.rtspFrame();
			data(tid, new Le().u16(f.w).u16(f.h));
			break;
		}
		case 0x9A02: {
			File f = cam.folder;
			long last = ps.isEmpty() ? 0 : ps.get(ps.size() - 1).length();
			data(tid, new Le().u16(1).u8(1).u8(0).u16(Math.min(65535, shotsLeft(ps))).u16(ps.size()).u32(Math.min(f.getTotalSpace() >> 10, 0xFFFFFFFFL))
					.u32(Math.min(f.getUsableSpace() >> 10, 0xFFFFFFFFL)).u16(cam.zoom).u16(0).u32(last));
			break;
		}
		case 0x1003:
		case 0x9002:
		case 0x9012:
		case 0x9B11:
		case 0x9B12:
			resp(tid, 0x2001);
			break;
		default:
			resp(tid, 0x2005);
		}
	}

	private int setProp(int code, byte[] d) {
		if (code == 0x5011 || code == 0x5003) {
			StringBuilder s = new StringBuilder();
			for (int i = 0; i < (d[0] & 0xFF) && 2 + 2 * i < d.length; i++) s.append((char) le(d, 1 + 2 * i, 2));
			if (code == 0x5003) imageSize = s.toString();
			else try {
				clock = stamp.parse(s.toString()).getTime() - System.currentTimeMillis();
			} catch (ParseException e) {
				return 0x201B;
			}
		} else if (code == 0xDA01) {
			StandInCamera.log(String.format("GH680 GPS %c %d/%d %d/%d, %c %d/%d %d/%d", d[0], le(d, 4, 4), le(d, 8, 4), le(d, 12, 4), le(d, 16, 4), d[2], le(d, 28, 4),
					le(d, 32, 4), le(d, 36, 4), le(d, 40, 4)));
		} else if (props.containsKey(code)) props.put(code, le(d, 0, Math.min(4, d.length)));
		else return 0x200A;
		StandInCamera.log(String.format("GH680 prop 0x%04X set", code));
		return 0x2001;
	}

	private int[] list(int format, int parent, List<File> ps) {
		if (parent != -1 && parent != 0 && parent != FOLDER) return null;
		List<Integer> r = new ArrayList<>();
		if (parent != FOLDER && (format == 0 || format == ASSOC)) r.add(FOLDER);
		if (parent != -1 && (format == 0 || format == JPEG)) for (File f : ps) r.add(handle(f));
		return r.stream().mapToInt(i -> i).toArray();
	}

	private Le info(int h, List<File> ps) throws IOException {
		if (h == FOLDER) {
			String d = stamp.format(new Date(cam.folder.lastModified()));
			return new Le().u32(STORAGE).u16(ASSOC).u16(0).u32(0).u16(0).u32(0).u32(0).u32(0).u32(0).u32(0).u32(0).u32(0).u16(1).u32(0).u32(0)
					.str("100MEDIA").str(d).str(d).str("");
		}
		File f = file(h, ps);
		if (f == null) return null;
		byte[] t = cam.thumbnail(f);
		int[] ts = RtspServer.size(t), is = RtspServer.size(Files.readAllBytes(f.toPath()));
		String d = stamp.format(new Date(f.lastModified()));
		return new Le().u32(STORAGE).u16(JPEG).u16(f.canWrite() ? 0 : 1).u32(f.length()).u16(0x3808).u32(t.length).u32(ts[0]).u32(ts[1]).u32(is[0]).u32(is[1])
				.u32(24).u32(FOLDER).u16(0).u32(0).u32(ps.indexOf(f) + 1).str(f.getName()).str(d).str(d).str("");
	}

	// Contrast-detect AF over a 3x3 grid in the middle of the scene: the sharpest cells are the focus frames.
	private Le focus() {
		BufferedImage img = StandInCamera.view(cam.scene(), cam.zoom, 640, 480);
		int w = img.getWidth(), h = img.getHeight(), cw = w * 2 / 9, ch = h * 2 / 9;
		double[] e = new double[9];
		double max = 0;
		for (int c = 0; c < 9; c++) {
			int x0 = w / 6 + c % 3 * cw, y0 = h / 6 + c / 3 * ch;
			for (int y = y0; y < y0 + ch; y += 2)
				for (int x = x0; x < x0 + cw; x += 2) e[c] += Math.abs(luma(img, x, y) - luma(img, x + 1, y)) + Math.abs(luma(img, x, y) - luma(img, x, y + 1));
			max = Math.max(max, e[c] /= cw * ch / 4);
		}
		Le f = new Le();
		int n = 0;
		for (int c = 0; c < 9; c++) {
			// Cells reaching 70% of the sharpest cell's contrast are reported. A flat scene has
			// max 0, so it reports all nine cells with status 0.
			if (e[c] < max * 0.7) continue;
			int x0 = w / 6 + c % 3 * cw, y0 = h / 6 + c / 3 * ch;
			f.u16(max > 1 ? 1 : 0).u16(x0).u16(y0).u16(x0 + cw).u16(y0 + ch);
			n++;
		}
		return new Le().u32(n).u16(0).u32(0).u16(w).u16(h).bytes(f.toByteArray());
	}

	private static int luma(BufferedImage img, int x, int y) {
		int p = img.getRGB(x, y);
		return ((p >> 16 & 0xFF) * 3 + (p >> 8 & 0xFF) * 6 + (p & 0xFF)) / 10;
	}

	private int shotsLeft(List<File> ps) {
		long avg = Math.max(1, ps.stream().mapToLong(File::length).sum() / Math.max(1, ps.size()));
		// Free space of the host folder less 1 MiB, divided by the average size of the held
		// photos. For example, 100 MiB free with photos of 2 MiB and 4 MiB gives 99 / 3 = 33.
		return (int) Math.min(Integer.MAX_VALUE, Math.max(0, cam.folder.getUsableSpace() - (1 << 20)) / avg);
	}

	private synchronized int handle(File f) {
		// Handles are keyed by file name and handed out from 1 in first-seen order, never reused,
		// so a photo keeps its handle for the life of the session.
		return handles.computeIfAbsent(f.getName(), k -> nextHandle++);
	}

	private File file(int h, List<File> ps) {
		for (File f : ps) if (handle(f) == h) return f;
		return null;
	}

	private void event(int code, int param) {
		OutputStream o = ev;
		if (o == null) {
			StandInCamera.log(String.format("GH680 no event channel for 0x%04X", code));
			return;
		}
		synchronized (o) {
			try {
				o.write(new Le().u32(18).u32(8).u16(code).u32(-1).u32(param).toByteArray());
				o.flush();
				StandInCamera.log(String.format("GH680 event 0x%04X %d", code, param));
			} catch (IOException e) {
				StandInCamera.log("GH680 event lost: " + e);
			}
		}
	}

	private void resp(int tid, int code, int... params) throws IOException {
		Le b = new Le().u16(code).u32(tid);
		for (int p : params) b.u32(p);
		packet(7, b.toByteArray(), null, 0, 0);
	}

	private void data(int tid, Le body) throws IOException {
		data(tid, body.toByteArray(), 0, body.size(), Integer.MAX_VALUE);
	}

	// StartData, then Data packets of at most chunk bytes, the last one an EndData, then the OK response.
	private void data(int tid, byte[] b, int off, int n, int chunk) throws IOException {
		packet(9, new Le().u32(tid).u32(n).u32(0).toByteArray(), null, 0, 0);
		do {
			int k = Math.min(n, chunk);
			packet(k == n ? 12 : 10, new Le().u32(tid).toByteArray(), b, off, k);
			off += k;
			n -= k;
		} while (n > 0);
		resp(tid, 0x2001);
	}

	private void packet(int type, byte[] head, byte[] b, int off, int n) throws IOException {
		out.write(new Le().u32(8 + head.length + n).u32(type).toByteArray());
		out.write(head);
		if (n > 0) out.write(b, off, n);
	}

	private static byte[] readData(DataInputStream in) throws IOException {
		ByteArrayOutputStream d = new ByteArrayOutputStream();
		for (int type = 0; type != 12; ) {
			byte[] p = read(in);
			type = le(p, 4, 4);
			if (type == 10 || type == 12) d.write(p, 12, p.length - 12);
		}
		return d.toByteArray();
	}

	static byte[] read(DataInputStream in) throws IOException {
		int len = Integer.reverseBytes(in.readInt());
		if (len < 8 || len > 1 << 24) throw new IOException("bad packet length " + len);
		byte[] p = new byte[len];
		in.readFully(p, 4, len - 4);
		return p;
	}

	static int le(byte[] b, int o, int n) {
		int v = 0;
		for (int i = n - 1; i >= 0; i--) v = v << 8 | b[o + i] & 0xFF;
		return v;
	}

	// Little-endian PTP dataset writer.
	static final class Le extends ByteArrayOutputStream {
		Le u8(int v) {
			write(v);
			return this;
		}

		Le u16(int v) {
			write(v);
			write(v >> 8);
			return this;
		}

		Le u32(long v) {
			u16((int) v);
			return u16((int) (v >> 16));
		}

		Le bytes(byte[] b) {
			write(b, 0, b.length);
			return this;
		}

		Le str(String s) {
			if (s.isEmpty()) return u8(0);
			u8(s.length() + 1);
			for (char c : s.toCharArray()) u16(c);
			return u16(0);
		}

		Le chars(String s) {
			u8(s.length());
			for (char c : s.toCharArray()) u16(c);
			return this;
		}

		Le arr(int... v) {
			u32(v.length);
			for (int x : v) u32(x);
			return this;
		}

		Le arr16(int... v) {
			u32(v.length);
			for (int x : v) u16(x);
			return this;
		}
	}
}
