/*
 * Exercises the GH680 camera protocol against a StandInCamera that setUp boots in a fresh
 * temporary folder and tearDown stops. connect() starts the camera, points the phone at an SSID,
 * runs the connect runnable on the test thread, and waits until the main-looper camera handler
 * records message 1006. Most tests then issue commands on that WiFi_Function session and poll its
 * *_CheckStatus methods through status(). The two live-view tests skip the session: they talk to
 * the camera's RTSP server on localhost and check the frames and the RTP ports.
 */
package com.brarovex.dcasst2.Camera;

import static com.brarovex.dcasst2.Camera.Gh680CameraJobsTest.app;
import static com.brarovex.dcasst2.Camera.Gh680CameraJobsTest.endPhoneSession;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.brarovex.dcasst2.AppRunner;
import com.brarovex.dcasst2.Phone;
import com.brarovex.dcasst2.common.CheckWiFiProcess;
import com.brarovex.dcasst2.runnable.gh680f.Gh680_Connect_Runnable;
import com.main.Wifi.WiFi_Function.WiFi_Function;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.DatagramSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.IntSupplier;

import javax.imageio.ImageIO;

import Ability.RTP.RTP_Function.RtspClient;
import standin.StandInCamera;

/** The rules the GH680 jobs rest on: SSID kinds, camera events beside commands, status codes, partial-download chunks, RTP/JPEG frames. */
@RunWith(AppRunner.class)
public class Gh680RulesTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	StandInCamera cam;
	WiFi_Function f;
	/**
	 * Counts the 1004 and 1005 messages the camera handler sees during one test; the flipping test
	 * expects exactly 600.
	 */
	final AtomicInteger coverEvents = new AtomicInteger();

	@Before
	public void setUp() throws Exception {
		cam = Gh680CameraJobsTest.boot(tmp);
	}

	@After
	public void tearDown() throws InterruptedException {
		// For tests that never call connect(), such as the live-view ones, f is still null when it
		// is passed here. The session is ended before cam.stop(), while the camera can still
		// answer.
		endPhoneSession(f);
		cam.stop();
	}

	/** Connects as the camera tab's connect job does and waits for the camera's allow. */
	void connect() throws Exception {
		connect(Gh680CameraJobsTest.SSID);
	}

	void connect(String ssid) throws Exception {
		cam.start();
		Phone.wifi(ssid);
		f = new WiFi_Function();
		// A one-element array lets both anonymous handlers write a value that the waiting lambda
		// reads. All of them run on the main looper.
		int[] result = new int[1];
		Handler events = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message m) {
				result[0] = m.what;
			}
		};
		Handler camera = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message m) {
				// 1004 and 1005 count as cover events, and 1006 is stored as the allow that
				// connect() waits for. The camera handler ignores every other code.
				if (m.what == 1004 || m.what == 1005)
					coverEvents.incrementAndGet();
				else if (m.what == 1006)
					result[0] = m.what;
			}
		};
		WifiManager wm = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		// run() is called directly rather than on a new thread, so the whole connect job finishes
		// before the wait starts. Only the allow message arrives later, through the main looper.
		new Gh680_Connect_Runnable(f, wm, events, camera).run();
		Phone.waitFor("allow", () -> result[0] == 1006);
	}

	/** Polls a *_CheckStatus call until it leaves 0 (running). */
	static int status(IntSupplier check) throws InterruptedException {
		// The deadline is 20 s. The last value read is returned, so a timeout yields 0 instead of
		// throwing, and the caller's assertEquals then fails showing 0.
		long end = System.currentTimeMillis() + 20000;
		int s;
		while ((s = check.getAsInt()) == 0 && System.currentTimeMillis() < end)
			Thread.sleep(5);
		return s;
	}

	@Test
	public void ssidsPickTheDeviceKindAndTheCameraList() throws Exception {
		String[] ssids = { "BenQ_GH680_00:11:22:33", "BenQ_G2F_00:11:22:33:44", "BenQ_GH680_1", "FlashAir_x", "HomeNetwork", null };
		// Expected getWifiState values, in order: 0 for the full GH680 name, 1 for the G2F name, 3
		// for both the short GH680 name and the home network, 2 for the other prefix, and 4 when
		// there is no network (null).
		int[] kinds = { 0, 1, 3, 2, 3, 4 };
		for (int i = 0; i < ssids.length; i++) {
			Phone.wifi(ssids[i]);
			assertEquals(String.valueOf(ssids[i]), kinds[i], app().getWifiState());
		}

		// Only the GH680 name with eight hex digits and the G2F name pass the camera-list filter,
		// in scan order. The seven-digit name, the lowercase other-kind name and the home network
		// are dropped.
		Phone.scan("BenQ_GH680_0011223", "BenQ_GH680_00112233", "BenQ_G2F_00:11:22:33:44", "flashair_1", "HomeNetwork");
		List<String> found = new java.util.ArrayList<>();
		for (java.util.HashMap<String, Object> h : new CheckWiFiProcess(RuntimeEnvironment.getApplication()).getDesiredWifiListForSC())
			found.add(h.get("ssid").toString());
		assertEquals(Arrays.asList("BenQ_GH680_00112233", "BenQ_G2F_00:11:22:33:44"), found);
		// the camera's default network name, which the phone reports in quotes
		connect("rtwap_default");
	}

	@Test
	public void cameraEventsArrivingBesideCommandsAreAllReadAndSpoilNoReply() throws Exception {
		connect();
		Thread flips = new Thread(() -> {
			// The 600 calls alternate false and true, so each call should produce one event, 600
			// in all.
			for (int i = 0; i < 600; i++)
				cam.cover(i % 2 == 1);
		});
		flips.start();
		// The loop sends at least 100 zoom queries and keeps going while the flipping thread
		// lives, so events interleave with replies. Every reply must still read 10.
		for (int i = 0; i < 100 || flips.isAlive(); i++)
			assertEquals(10, f.WiFi_GetDSCMaxZoomStep());
		flips.join();
		Phone.waitFor("cover events", () -> coverEvents.get() == 600);
	}

	@Test
	public void statusCodesEndEveryJobAsOkOrFail() throws Exception {
		connect();
		// The previous test reads a maximum zoom step of 10. Here 11 and -4 are rejected with
		// false, while 3 is accepted.
		assertFalse(f.WiFi_RemoteControl_Zooming(11));
		assertTrue(f.WiFi_RemoteControl_Zooming(3));
		assertFalse(f.WiFi_RemoteControl_Zooming(-4));
		f.SetStorePath(tmp.newFolder("obj").getPath() + "/", tmp.newFolder("thumb").getPath() + "/");
		f.WiFi_Playback_Scan_File_Structure();
		// Status 1 ends the scan as OK. The camera booted for this test holds three objects.
		assertEquals(1, status(f::WiFi_Playback_Scan_File_CheckStatus));
		assertEquals(3, f.WiFi_Playback_Scan_Object_Num()[0]);
		f.WiFi_Playback_GetNormalThumb(0, 0, "first.jpg");
		assertEquals(1, status(f::WiFi_Playback_GetNormalThumb_CheckStatus));
		// The third photo is deleted on the camera side after the scan. Its thumbnail fetch must
		// then end with 2 (fail) rather than stay at 0.
		cam.photos().get(2).delete();
		f.WiFi_Playback_GetNormalThumb(0, 2, "gone.jpg");
		assertEquals(2, status(f::WiFi_Playback_GetNormalThumb_CheckStatus));
	}

	/** A JPEG of exactly n bytes (a real image, padded after its end marker as cameras do). */
	public static byte[] jpegOf(int n) throws Exception {
		// Random noise keeps the encoded 320x240 JPEG large but still below n, which the assertion
		// requires. The Random is seeded with n, so the same size always gives the same bytes.
		BufferedImage img = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
		Random r = new Random(n);
		for (int y = 0; y < 240; y++)
			for (int x = 0; x < 320; x++)
				img.setRGB(x, y, r.nextInt());
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", b);
		byte[] j = b.toByteArray();
		// Precondition: n must be larger than the encoded image, otherwise the helper fails the
		// test itself.
		assertTrue(j.length < n);
		// copyOf pads with zeros up to n. Those zeros are then overwritten with random bytes
		// placed after the image's end marker.
		byte[] out = Arrays.copyOf(j, n);
		for (int i = j.length; i < n; i++)
			out[i] = (byte) r.nextInt();
		return out;
	}

	@Test
	public void partialDownloadJoinsItsChunksWhateverTheSize() throws Exception {
		File folder = tmp.getRoot().toPath().resolve("cam").toFile();
		// The sizes sit on a 131072-byte boundary: exactly two chunks, one chunk plus one byte,
		// and one byte short of a chunk.
		int[] sizes = { 2 * 131072, 131072 + 1, 131071 };
		for (int i = 0; i < sizes.length; i++)
			Files.write(new File(folder, "IMG_000" + (i + 1) + ".JPG").toPath(), jpegOf(sizes[i]));
		connect();
		File obj = tmp.newFolder("obj");
		f.SetStorePath(obj.getPath() + "/", tmp.newFolder("thumb").getPath() + "/");
		f.WiFi_Playback_Scan_File_Structure();
		assertEquals(1, status(f::WiFi_Playback_Scan_File_CheckStatus));
		for (int i = 0; i < sizes.length; i++) {
			f.WiFi_Playback_GetObjectInfo(0, i);
			assertEquals(1, status(f::WiFi_Playback_GetObjectInfo_CheckStatus));
			assertEquals(sizes[i], f.WiFi_Playback_GetFileInfo(0, i).ObjectCompressSize);
			f.WiFi_Playback_GetObjectPartial(0, i, "part" + i + ".jpg", 128);
			assertEquals("size " + sizes[i], 1, status(f::WiFi_Playback_GetObject_CheckStatus));
			// The joined download must match the camera's file byte for byte, however the last
			// chunk falls.
			assertArrayEquals(Files.readAllBytes(cam.photos().get(i).toPath()), Files.readAllBytes(new File(obj, "part" + i + ".jpg").toPath()));
			// Processed size is counted in whole units of 1024 bytes. For example, 262144/1024 =
			// 256, 131073/1024 = 128 and 131071/1024 = 127.
			assertEquals(sizes[i] / 1024, f.WiFi_Playback_GetPartialProcessDataSize());
		}
	}

	@Test
	public void liveViewRebuildsEachRtpJpegFrameIntoTheCamerasPicture() throws Exception {
		cam.start();
		RtspClient rtsp = new RtspClient("127.0.0.1", 554, 65362, "rtsp://127.0.0.1/MJPG");
		AtomicInteger frames = new AtomicInteger();
		rtsp.SetHandlerAndMsg(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message m) {
				frames.incrementAndGet();
			}
		}, 1001);
		rtsp.requestConnect();
		try {
			// Waiting for three frames means the buffer read next holds a fully rebuilt frame.
			Phone.waitFor("frames", () -> frames.get() >= 3);
			byte[] jpeg = Arrays.copyOf(rtsp.GetLiveViewBuffer(), rtsp.GetLiveViewBufferLength());
			BufferedImage got = ImageIO.read(new ByteArrayInputStream(jpeg));
			assertNotNull(got);
			assertEquals(640, got.getWidth());
			assertEquals(480, got.getHeight());
			// The stream's picture is compared with every camera photo, and the closest one
			// counts. A mean error below 6 per channel allows for JPEG recompression loss.
			double best = Double.MAX_VALUE;
			for (File p : cam.photos())
				best = Math.min(best, difference(got, ImageIO.read(p)));
			assertTrue("mean difference " + best, best < 6);
		} finally {
			// Teardown is requested first. CheckLivaViewEnd is then polled for up to 15 s until it
			// is nonzero, and only after that is the client released.
			rtsp.requestTeardown();
			long end = System.currentTimeMillis() + 15000;
			while (rtsp.CheckLivaViewEnd() == 0 && System.currentTimeMillis() < end)
				Thread.sleep(10);
			rtsp.release();
		}
	}

	@Test
	public void releaseWhileStreamingFreesTheRtpPorts() throws Exception {
		cam.start();
		RtspClient rtsp = new RtspClient("127.0.0.1", 554, 65362, "rtsp://127.0.0.1/MJPG");
		AtomicInteger frames = new AtomicInteger();
		rtsp.SetHandlerAndMsg(new Handler(Looper.getMainLooper(), m -> frames.incrementAndGet() > 0), 1001);
		rtsp.requestConnect();
		Phone.waitFor("frames", () -> frames.get() >= 1);
		rtsp.release();
		// Opening a DatagramSocket on a port the client still held would throw, so binding both
		// ports is the check.
		new DatagramSocket(65362).close();
		new DatagramSocket(65363).close();
	}

	/**
	 * Samples every 4th pixel of a 640x480 area, which is 160 x 120 points. At each point it reads
	 * the three 8-bit channels at shifts 0, 8 and 16 and returns the mean absolute channel
	 * difference. Both images must be at least 640x480.
	 */
	static double difference(BufferedImage a, BufferedImage b) {
		long sum = 0;
		for (int y = 0; y < 480; y += 4)
			for (int x = 0; x < 640; x += 4) {
				int p = a.getRGB(x, y), q = b.getRGB(x, y);
				for (int s = 0; s < 24; s += 8)
					sum += Math.abs((p >> s & 0xFF) - (q >> s & 0xFF));
			}
		// The divisor is 160 * 120 * 3 = 57600 sampled channel values.
		return sum / (160.0 * 120 * 3);
	}
}
