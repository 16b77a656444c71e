// Stand-in for the camera's RTSP server (a device): streams the camera's JPEGs as RTP/JPEG (RFC 2435) to the client's port.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.LockSupport;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.plugins.jpeg.JPEGHuffmanTable;

public class RtspServer {
	private static final int MAX_PACKET = 1448, MAX_FRAME = 71680 - 700;
	private final StandInCamera cam;
	private final Map<String, Frame> frames = new ConcurrentHashMap<>();
	private ServerSocket server;

	static final class Frame {
		int w, h, type;
		byte[] lq, cq, scan;
	}

	public RtspServer(StandInCamera cam) {
		this.cam = cam;
	}

	public void start(String ip, int port) throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getByName(ip));
		StandInCamera.thread(() -> {
			try {
				while (true) {
					Socket s = server.accept();
					StandInCamera.thread(() -> serve(s));
				}
			} catch (IOException e) {
				// closed by stop()
			}
		});
	}

	public void stop() {
		StandInCamera.close(server);
	}

	private void serve(Socket s) {
		cam.keep(s);
		String id = Integer.toHexString(new Random().nextInt() | 0x10000000);
		DatagramSocket rtp = null, rtcp = null;
		InetSocketAddress to = null;
		boolean[] playing = null;
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
			OutputStream out = s.getOutputStream();
			for (String line; (line = in.readLine()) != null; ) {
				if (line.isEmpty()) continue;
				String[] req = line.split(" ");
				Map<String, String> h = new HashMap<>();
				for (String l; (l = in.readLine()) != null && !l.isEmpty(); ) {
					int c = l.indexOf(':');
					if (c > 0) h.put(l.substring(0, c).trim().toLowerCase(), l.substring(c + 1).trim());
				}
				for (int n = Integer.parseInt(h.getOrDefault("content-length", "0")); n > 0; n--) in.read();
				String m = req[0], extra = "", body = "";
				int code = 200;
				if (req.length < 3 || !req[1].endsWith("/MJPG")) code = 404;
				else if (m.equals("OPTIONS")) extra = "Public: OPTIONS, DESCRIBE, SETUP, PLAY, TEARDOWN\r\n";
				else if (m.equals("DESCRIBE")) {
					body = "v=0\r\no=- " + id + " 1 IN IP4 " + cam.ip + "\r\ns=MJPG\r\nc=IN IP4 " + s.getInetAddress().getHostAddress()
							+ "\r\nt=0 0\r\nm=video 0 RTP/AVP 26\r\na=control:*\r\n";
					extra = "Content-Type: application/sdp\r\nContent-Length: " + body.length() + "\r\n";
				} else if (m.equals("SETUP")) {
					Matcher p = Pattern.compile("client_port=(\\d+)-(\\d+)").matcher(h.getOrDefault("transport", ""));
					if (!p.find()) code = 461;
					else if (rtp != null) code = 455;
					else {
						rtp = new DatagramSocket(0, s.getLocalAddress());
						cam.keep(rtp);
						try {
							// The RTCP port is only bound so that the pair stays reserved: no RTCP
							// sender reports go out and nothing is read from it, whereas RTP
							// expects each sender to send reports.
							rtcp = new DatagramSocket(rtp.getLocalPort() + 1, s.getLocalAddress());
							cam.keep(rtcp);
						} catch (IOException e) {
							StandInCamera.log("no RTCP port: " + e);
						}
						to = new InetSocketAddress(s.getInetAddress(), Integer.parseInt(p.group(1)));
						extra = "Transport: RTP/AVP;unicast;client_port=" + p.group(1) + "-" + p.group(2) + ";server_port=" + rtp.getLocalPort() + "-"
								+ (rtp.getLocalPort() + 1) + "\r\nSession: " + id + "\r\n";
					}
				} else if (!id.equals(h.get("session"))) code = 454;
				else if (m.equals("PLAY")) {
					if (rtp == null || playing != null) code = 455;
					else {
						boolean[] run = playing = new boolean[] {true};
						DatagramSocket sock = rtp;
						InetSocketAddress dst = to;
						StandInCamera.thread(() -> stream(sock, dst, run));
						extra = "Session: " + id + "\r\nRange: npt=0.000-\r\n";
					}
				} else if (m.equals("TEARDOWN")) extra = "Session: " + id + "\r\n";
				else code = 501;
				out.write(("RTSP/1.0 " + code + " " + reason(code) + "\r\nCSeq: " + h.get("cseq") + "\r\n" + extra + "\r\n" + body).getBytes(StandardCharsets.ISO_8859_1));
				out.flush();
				StandInCamera.log("RTSP " + m + " -> " + code);
				if (code == 200 && m.equals("TEARDOWN")) break;
			}
		} catch (IOException | RuntimeException e) {
			StandInCamera.log("RTSP ended: " + e);
		} finally {
			if (playing != null) playing[0] = false;
			cam.drop(rtp);
			cam.drop(rtcp);
			cam.drop(s);
		}
	}

	private static String reason(int code) {
		switch (code) {
		case 200: return "OK";
		case 404: return "Not Found";
		case 454: return "Session Not Found";
		case 455: return "Method Not Valid in This State";
		case 461: return "Unsupported Transport";
		default: return "Not Implemented";
		}
	}

	// About 10 frames a second of the scene; each frame's scan split into datagrams of at most 1448 bytes.
	private void stream(DatagramSocket sock, InetSocketAddress to, boolean[] run) {
		Random r = new Random();
		int seq = r.nextInt(65536), ssrc = r.nextInt();
		long t0 = System.nanoTime();
		try {
			while (run[0]) {
				Frame f = frame(cam.scene(), cam.zoom);
				int ts = (int) ((System.nanoTime() - t0) / 1000000 * 90);
				for (int off = 0; off < f.scan.length; ) {
					int hl = off == 0 ? 152 : 20, n = Math.min(f.scan.length - off, MAX_PACKET - hl);
					byte[] p = new byte[hl + n];
					p[0] = (byte) 0x80;
					p[1] = (byte) (off + n == f.scan.length ? 0x80 | 26 : 26);
					be(p, 2, 2, seq++);
					be(p, 4, 4, ts);
					be(p, 8, 4, ssrc);
					be(p, 13, 3, off);
					p[16] = (byte) f.type;
					p[17] = (byte) 255;
					p[18] = (byte) (f.w / 8);
					p[19] = (byte) (f.h / 8);
					if (off == 0) {
						p[23] = (byte) 128;
						System.arraycopy(f.lq, 0, p, 24, 64);
						System.arraycopy(f.cq, 0, p, 88, 64);
					}
					System.arraycopy(f.scan, off, p, hl, n);
					sock.send(new DatagramPacket(p, p.length, to));
					off += n;
					LockSupport.parkNanos(100000);
				}
				Thread.sleep(100);
			}
		} catch (IOException | InterruptedException e) {
			StandInCamera.log("RTP ended: " + e);
		}
	}

	// The file itself when it can go out as it is, else a copy made for the zoom step (halved until it fits a frame).
	Frame frame(File f, int zoom) {
		return frames.computeIfAbsent(f.getPath() + "|" + f.lastModified() + "|" + zoom, k -> {
			Frame r;
			try {
				r = zoom == 0 ? parse(Files.readAllBytes(f.toPath())) : null;
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			for (int w = 640, h = 480; r == null && w >= 20; w /= 2, h /= 2) r = parse(StandInCamera.jpeg(StandInCamera.view(f, zoom, w, h)));
			if (r == null) throw new IllegalStateException("no frame from " + f);
			return r;
		});
	}

	// DQT/SOF0/DHT/SOS of a baseline 4:2:0 or 4:2:2 JPEG with 8-bit tables, standard Huffman tables and no restarts; null otherwise.
	static Frame parse(byte[] b) {
		JPEGHuffmanTable[] std = {JPEGHuffmanTable.StdDCLuminance, JPEGHuffmanTable.StdDCChrominance, JPEGHuffmanTable.StdACLuminance, JPEGHuffmanTable.StdACChrominance};
		Frame f = new Frame();
		byte[][] q = new byte[4][];
		for (int i = 2; i + 4 <= b.length; ) {
			if ((b[i] & 0xFF) != 0xFF) return null;
			int m = b[i + 1] & 0xFF;
			if (m == 0xFF) {
				i++;
				continue;
			}
			int p = i + 4, end = i + 2 + u16(b, i + 2);
			if (end > b.length) return null;
			if (m == 0xDB) {
				for (; p + 65 <= end; p += 65) {
					if ((b[p] & 0xF0) != 0) return null;
					q[b[p] & 3] = Arrays.copyOfRange(b, p + 1, p + 65);
				}
			} else if (m == 0xC4) {
				while (p + 17 <= end) {
					JPEGHuffmanTable t = std[(b[p] >> 4 & 1) * 2 + (b[p] & 1)];
					int n = 0;
					for (int k = 0; k < 16; k++) {
						if ((b[p + 1 + k] & 0xFF) != t.getLengths()[k]) return null;
						n += b[p + 1 + k] & 0xFF;
					}
					for (int k = 0; k < n; k++) if ((b[p + 17 + k] & 0xFF) != t.getValues()[k]) return null;
					p += 17 + n;
				}
			} else if (m == 0xC0) {
				f.h = u16(b, p + 1);
				f.w = u16(b, p + 3);
				int s0 = b[p + 7] & 0xFF;
				f.type = s0 == 0x21 ? 0 : s0 == 0x22 ? 1 : -1;
				if (b[p] != 8 || b[p + 5] != 3 || f.type < 0 || b[p + 8] != 0 || b[p + 10] != 0x11 || b[p + 11] != 1 || b[p + 13] != 0x11 || b[p + 14] != 1) return null;
			} else if (m == 0xDD) {
				if (u16(b, p) != 0) return null;
			} else if (m >= 0xC1 && m <= 0xCF && m != 0xC8 && m != 0xCC) return null;
			else if (m == 0xDA) {
				int e = b.length - 2;
				while (e > end && !((b[e] & 0xFF) == 0xFF && (b[e + 1] & 0xFF) == 0xD9)) e--;
				f.scan = Arrays.copyOfRange(b, end, e > end ? e : b.length);
				f.lq = q[0];
				f.cq = q[1];
				boolean ok = f.lq != null && f.cq != null && f.w > 0 && f.w % 8 == 0 && f.h % 8 == 0 && f.w <= 2040 && f.h <= 2040 && f.scan.length <= MAX_FRAME;
				return ok ? f : null;
			}
			i = end;
		}
		return null;
	}

	// {width, height} from the first SOF marker of any JPEG; {0, 0} if none.
	static int[] size(byte[] b) {
		for (int i = 2; i + 9 <= b.length && (b[i] & 0xFF) == 0xFF; i += 2 + u16(b, i + 2)) {
			int m = b[i + 1] & 0xFF;
			if (m >= 0xC0 && m <= 0xCF && m != 0xC4 && m != 0xC8 && m != 0xCC) return new int[] {u16(b, i + 7), u16(b, i + 5)};
		}
		return new int[] {0, 0};
	}

	private static int u16(byte[] b, int o) {
		return (b[o] & 0xFF) << 8 | b[o + 1] & 0xFF;
	}

	private static void be(byte[] b, int o, int n, int v) {
		for (int i = n - 1; i >= 0; i--, v >>= 8) b[o + i] = (byte) v;
	}
}
