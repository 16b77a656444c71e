// Stand-in for a Wi-Fi camera (a device): serves the JPEGs of a folder over PTP/IP (15740), RTSP/RTP (554) and HTTP (80).
package standin;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

/**
 * Unlike a real camera, the lens image is the folder's photos shown in turn, one a second. Zoom
 * step n only crops the centre to 1/(1+0.2n) of each side, and captures are scaled to fit 640x480
 * rather than taken at a sensor's size.
 */
public class StandInCamera {
	public volatile boolean allow = true;
	volatile int zoom;
	final int maxZoom = 10;
	final File folder;
	final String ip;
	private ServerSocket ptp;
	private RtspServer rtsp;
	private SdCardHttp http;
	private volatile Object session;
	private final Set<Closeable> open = ConcurrentHashMap.newKeySet();
	private final Map<String, byte[]> thumbs = new ConcurrentHashMap<>();

	public StandInCamera(File folder, String bindIp) {
		this.folder = folder;
		ip = bindIp;
	}

	public static void main(String[] a) throws IOException {
		System.setProperty("java.awt.headless", "true");
		StandInCamera cam = new StandInCamera(new File(a[0]), a.length > 1 ? a[1] : "127.0.0.1");
		cam.start();
		log("serving " + cam.photos().size() + " photos of " + cam.folder + " on " + cam.ip + "; type allow, deny, push, cancel, open or close (the flash cover)");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String l; (l = in.readLine()) != null; ) {
			switch (l.trim()) {
			case "allow": cam.allow = true; break;
			case "deny": cam.allow = false; break;
			case "push": cam.push(); break;
			case "cancel": cam.cancel(); break;
			case "open": cam.cover(true); break;
			case "close": cam.cover(false); break;
			default: log("unknown command: " + l);
			}
		}
		cam.stop();
	}

	public void start() throws IOException {
		folder.mkdirs();
		photos();
		ptp = new ServerSocket(15740, 50, InetAddress.getByName(ip));
		rtsp = new RtspServer(this);
		rtsp.start(ip, 554);
		http = new SdCardHttp(this);
		http.start(ip, 80);
		thread(() -> {
			try {
				while (true) {
					Socket s = ptp.accept();
					thread(() -> route(s));
				}
			} catch (IOException e) {
				// closed by stop()
			}
		});
	}

	public void stop() {
		close(ptp);
		if (rtsp != null) rtsp.stop();
		if (http != null) http.stop();
		for (Closeable c : open) close(c);
	}

	public void push() {
		Object s = session;
		if (s instanceof Gh680Session) ((Gh680Session) s).push();
		else if (s instanceof G2fSession) ((G2fSession) s).push();
	}

	public void cancel() {
		Object s = session;
		if (s instanceof Gh680Session) ((Gh680Session) s).cancel();
		else if (s instanceof G2fSession) ((G2fSession) s).cancel();
	}

	public void cover(boolean open) {
		Object s = session;
		if (s instanceof Gh680Session) ((Gh680Session) s).cover(open);
	}

	// The first packet tells the command channel of each camera family from the event channel (type 3).
	private void route(Socket s) {
		keep(s);
		try {
			DataInputStream in = new DataInputStream(s.getInputStream());
			byte[] h = new byte[8];
			in.readFully(h);
			int len = Gh680Session.le(h, 0, 4);
			if (len < 8 || len > 65536) return;
			byte[] p = Arrays.copyOf(h, len);
			in.readFully(p, 8, len - 8);
			Object cur = session;
			if (Gh680Session.le(p, 4, 4) == 3) {
				if (cur instanceof Gh680Session) ((Gh680Session) cur).serveEvent(s, p);
				else if (cur instanceof G2fSession) ((G2fSession) cur).serveEvent(s, p);
			} else if (G2fSession.isG2fInit(p)) {
				G2fSession g = new G2fSession(this);
				session = g;
				g.serveCommand(s, p);
			} else {
				Gh680Session g = new Gh680Session(this);
				session = g;
				g.serveCommand(s, p);
			}
		} catch (IOException e) {
			// connection ended
		} finally {
			drop(s);
		}
	}

	public synchronized List<File> photos() {
		File[] fs = folder.listFiles((d, n) -> n.toLowerCase().matches(".*\\.jpe?g"));
		if (fs == null || fs.length == 0) {
			folder.mkdirs();
			for (int i = 1; i <= 3; i++) write(made(i), new File(folder, String.format("IMG_%04d.JPG", i)));
			fs = folder.listFiles((d, n) -> n.toLowerCase().matches(".*\\.jpe?g"));
		}
		Arrays.sort(fs);
		return new ArrayList<>(Arrays.asList(fs));
	}

	// What the lens sees: the photos in turn, one a second, at the current zoom.
	File scene() {
		List<File> ps = photos();
		return ps.get((int) (System.currentTimeMillis() / 1000 % ps.size()));
	}

	RtspServer.Frame rtspFrame() {
		return rtsp.frame(scene(), zoom);
	}

	public synchronized File capture() {
		int n = 0;
		Pattern p = Pattern.compile("IMG_(\\d+)", Pattern.CASE_INSENSITIVE);
		for (File f : photos()) {
			Matcher m = p.matcher(f.getName());
			if (m.lookingAt()) n = Math.max(n, Integer.parseInt(m.group(1)));
		}
		File out = new File(folder, String.format("IMG_%04d.JPG", n + 1));
		write(view(scene(), zoom, 640, 480), out);
		log("captured " + out.getName());
		return out;
	}

	public byte[] thumbnail(File f) {
		return thumbs.computeIfAbsent(f.getPath() + "|" + f.lastModified(), k -> jpeg(view(f, 0, 160, 120)));
	}

	// The image of f, cropped to the centre for the zoom step and scaled to fit w x h (sides a multiple of 8).
	static BufferedImage view(File f, int zoom, int w, int h) {
		BufferedImage src;
		try {
			src = ImageIO.read(f);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		double z = 1 + zoom * 0.2;
		int cw = (int) (src.getWidth() / z), ch = (int) (src.getHeight() / z), cx = (src.getWidth() - cw) / 2, cy = (src.getHeight() - ch) / 2;
		double s = Math.min((double) w / cw, (double) h / ch);
		int ow = Math.max(8, (int) (cw * s) & ~7), oh = Math.max(8, (int) (ch * s) & ~7);
		BufferedImage out = new BufferedImage(ow, oh, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = out.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(src, 0, 0, ow, oh, cx, cy, cx + cw, cy + ch, null);
		g.dispose();
		return out;
	}

	// Baseline JPEG, YCbCr 4:2:0, standard Huffman tables (ImageIO's defaults).
	static byte[] jpeg(BufferedImage img) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, "jpg", b);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return b.toByteArray();
	}

	private static void write(BufferedImage img, File f) {
		try {
			Files.write(f.toPath(), jpeg(img));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static BufferedImage made(int i) {
		BufferedImage img = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setPaint(new GradientPaint(0, 0, Color.getHSBColor(i * 0.3f, 0.6f, 0.9f), 640, 480, Color.getHSBColor(i * 0.3f + 0.5f, 0.7f, 0.4f)));
		g.fillRect(0, 0, 640, 480);
		g.setColor(Color.WHITE);
		g.fillOval(60 + 90 * i, 120, 200, 200);
		g.setColor(Color.DARK_GRAY);
		g.fillRect(380, 40 + 60 * i, 180, 120);
		g.dispose();
		return img;
	}

	static void thread(Runnable r) {
		Thread t = new Thread(r, "standin");
		t.setDaemon(true);
		t.start();
	}

	void keep(Closeable c) {
		open.add(c);
	}

	void drop(Closeable c) {
		if (c == null) return;
		open.remove(c);
		close(c);
	}

	static void close(Closeable c) {
		try {
			if (c != null) c.close();
		} catch (IOException e) {
			// already closed
		}
	}

	static void log(String s) {
		System.out.println("[camera] " + s);
	}
}
