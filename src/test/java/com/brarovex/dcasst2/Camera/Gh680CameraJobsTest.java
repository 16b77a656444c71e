/*
 * Drives the app's camera tab under Robolectric against a StandInCamera that serves a temporary
 * folder on 127.0.0.1. The tests cover finding the camera's Wi-Fi, the allow handshake, live view
 * frames, timed capture, zoom, flash, photo browsing, camera pushes and the ways a session ends.
 * setUp boots the phone and starts a fresh camera, and tearDown ends whatever WiFi_Function
 * session the app still holds before stopping the camera, so each test starts without a
 * connection. Camera jobs run on background threads, so most checks poll through Phone.waitFor
 * instead of asserting at once.
 */
package com.brarovex.dcasst2.Camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brarovex.dcasst2.AppRunner;
import com.brarovex.dcasst2.EntranceActivity;
import com.brarovex.dcasst2.MainActivity;
import com.brarovex.dcasst2.Phone;
import com.brarovex.dcasst2.R;
import com.brarovex.dcasst2.LocalSD.LocalSDActivity;
import com.brarovex.dcasst2.common.ApplicationHelper;
import com.main.Wifi.WiFi_Function.WiFi_Function;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import standin.StandInCamera;

/** The camera tab with a GH680 camera (the stand-in camera on loopback). */
@RunWith(AppRunner.class)
public class Gh680CameraJobsTest {
	/**
	 * In the discovery test, this name and one other of the same form give a two-row list, while a
	 * shorter name with the same prefix alone leads to the no_device screen.
	 */
	public static final String SSID = "BenQ_GH680_00:11:22:33";
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Each test gets a new camera from setUp; tests change its allow flag, cover state and pushes
	 * to drive the app.
	 */
	StandInCamera cam;

	@Before
	public void setUp() throws Exception {
		// boot returns the camera unstarted, so start must follow before the app connects.
		cam = boot(tmp);
		cam.start();
	}

	/** Boots the phone with its log on stdout; the stand-in camera (not started) serves a new folder. */
	public static StandInCamera boot(TemporaryFolder tmp) throws Exception {
		ShadowLog.stream = System.out;
		// Headless mode lets ImageIO and BufferedImage work without a display.
		System.setProperty("java.awt.headless", "true");
		Phone.boot();
		return new StandInCamera(tmp.newFolder("cam"), "127.0.0.1");
	}

	@After
	public void tearDown() throws InterruptedException {
		// The session is ended before cam.stop so that the stop and leave requests still have a
		// camera to answer them.
		endPhoneSession(app().getGlobalWiFi_Function());
		cam.stop();
		app().setScreeaStateInit();
	}

	/** Stops the phone's live view and leaves the camera, as the app's end job does, so the next test finds the RTP port free. */
	public static void endPhoneSession(WiFi_Function f) throws InterruptedException {
		// The global reference is cleared first so an activity opened later cannot pick up the
		// session being ended.
		app().setWiFi_Function(null);
		if (f == null)
			return;
		// Both status loops share one 15 s deadline; they poll every 10 ms while the check still
		// reports 0.
		long end = System.currentTimeMillis() + 15000;
		f.WiFi_StopRTSP();
		while (f.WiFi_StopRTSP_CheckStatus() == 0 && System.currentTimeMillis() < end)
			Thread.sleep(10);
		// Live view is stopped before the session is left.
		f.WiFi_PTPIP_Leave();
		while (f.WiFi_PTPIP_Leave_CheckStatus() == 0 && System.currentTimeMillis() < end)
			Thread.sleep(10);
		// After a Wi-Fi loss the receiver lets go of the port only when its receive times out.
		Phone.waitFor("RTP port free", () -> {
			// Binding succeeds only when nothing else holds port 65362; try-with-resources closes
			// the probe at once so the probe itself does not keep the port.
			try (DatagramSocket s = new DatagramSocket(65362)) {
				return true;
			} catch (SocketException e) {
				return false;
			}
		});
	}

	public static ApplicationHelper app() {
		return (ApplicationHelper) RuntimeEnvironment.getApplication();
	}

	/** MainActivity on a page, as the start menu opens it. */
	public static MainActivity open(int page) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("select_page", page);
		// setup() runs the activity through create, start and resume.
		return Robolectric.buildActivity(MainActivity.class, i).setup().get();
	}

	static CameraActivity tab(MainActivity main) {
		// The camera tab is the current child of MainActivity's LocalActivityManager; the cast
		// fails if another tab is current.
		return (CameraActivity) main.getLocalActivityManager().getCurrentActivity();
	}

	/** The camera tab on the camera's Wi-Fi, once live view runs and the controls are enabled. */
	static CameraActivity ready() throws InterruptedException {
		// Wi-Fi is joined before the tab opens so the tab connects straight away; btnCapture stays
		// null until its layout exists and is enabled once live view runs.
		Phone.wifi(SSID);
		CameraActivity c = tab(open(MainActivity.pageCamera));
		Phone.waitFor("controls", () -> c.btnCapture != null && c.btnCapture.isEnabled());
		return c;
	}

	static void click(ListView l, int row) {
		// A freshly built row view is clicked, and the main looper is idled so work posted by the
		// click runs before the caller asserts.
		l.performItemClick(l.getAdapter().getView(row, null, l), row, row);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void findingTheCameraWifiListsCameraAccessPointsOrSaysNoDevice() throws Exception {
		Phone.wifi("HomeNetwork");
		Phone.scan();
		MainActivity main = open(MainActivity.pageCamera);
		assertTrue(Phone.screen(main), Phone.screen(main).contains("Searching for Wi-Fi"));
		Phone.scan("HomeNetwork", "BenQ_short");
		// With only non-camera names in the scan results, the broadcast makes the app start
		// EntranceActivity with message no_device.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(EntranceActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("no_device", i.getStringExtra("message"));

		Phone.scan("HomeNetwork", SSID, "BenQ_GH680_44:55:66:77");
		main = open(MainActivity.pageCamera);
		CameraActivity c = tab(main);
		ListView list = c.findViewById(R.id.lv_wifi_list);
		// Two camera names in the scan give two rows; clicking row 1 shows that camera's SSID.
		assertEquals(2, list.getAdapter().getCount());
		click(list, 1);
		assertTrue(Phone.screen(main), Phone.screen(main).contains("SSID:BenQ_GH680_44:55:66:77"));
		c.findViewById(R.id.btn_goto_wifisetting).performClick();
		assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(main).getNextStartedActivityForResult().intent.getAction());

		WifiConfiguration known = new WifiConfiguration();
		// WifiConfiguration keeps SSIDs in quotes; once this network is saved, the tab shows
		// "SSID: " and the name instead of a list.
		known.SSID = "\"" + SSID + "\"";
		((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).addNetwork(known);
		Phone.scan("HomeNetwork", SSID);
		main = open(MainActivity.pageCamera);
		assertTrue(Phone.screen(main), Phone.screen(main).contains("SSID: " + SSID));
		Phone.wifi(SSID);
		CameraActivity joined = tab(main);
		Phone.waitFor("live view on the joined camera", () -> joined.btnCapture != null && joined.btnCapture.isEnabled());
	}

	@Test
	public void connectWaitsForTheCamerasAllowThenShowsLastThumbFlashAndZoom() throws Exception {
		Phone.wifi(SSID);
		CameraActivity c = tab(open(MainActivity.pageCamera));
		// The wait-for-allow overlay must appear first and be gone once the controls are enabled.
		Phone.waitFor("waiting for the camera's allow", () -> c.rl_wait_allow != null && c.rl_wait_allow.getVisibility() == View.VISIBLE);
		Phone.waitFor("controls", () -> c.btnCapture.isEnabled());
		assertEquals(View.GONE, c.rl_wait_allow.getVisibility());
		Bitmap thumb = Phone.shown(c.ivShowSmall);
		assertEquals(160, thumb.getWidth());
		assertEquals(10, c.sbZoom.getMax());
		assertTrue(c.isFlashCoverOpen);
		assertTrue(app().getGlobalWiFi_Function() != null);

		endPhoneSession(app().getGlobalWiFi_Function());
		// With allow off, the next connect shows the deny page, the tab drops mWifiFunc and the
		// app's global session is null.
		cam.allow = false;
		CameraActivity denied = tab(open(MainActivity.pageCamera));
		Phone.waitFor("deny page", () -> denied.findViewById(R.id.btn_denify_to_main) != null);
		Phone.waitFor("session ended", () -> denied.mWifiFunc == null);
		assertNull(app().getGlobalWiFi_Function());
	}

	@Test
	public void liveViewFramesReachTheScreen() throws Exception {
		// Every photo is painted one color, so the centre pixel (160, 120) of a 320x240 frame must
		// be near it; the last wait passes only when a different Bitmap is shown.
		Phone.paint(cam.photos(), 0xD02020);
		CameraActivity c = ready();
		Phone.waitFor("a frame", () -> Phone.shown(c.ivShow) != null);
		Bitmap first = Phone.shown(c.ivShow);
		assertEquals(320, first.getWidth());
		assertEquals(240, first.getHeight());
		assertTrue(Phone.near(first.getPixel(160, 120), 0xD02020));
		Phone.waitFor("the next frame", () -> Phone.shown(c.ivShow) != first);
	}

	@Test
	public void captureCountsDownTheSelfTimerShowsFocusFramesAndTheNewThumbnail() throws Exception {
		CameraActivity c = ready();
		Bitmap before = Phone.shown(c.ivShowSmall);
		c.btnTimer.performClick();
		assertEquals(View.VISIBLE, c.lvTimeList.getVisibility());
		// Row 1 of the timer list gives a countdown that reads "2" right after capture is clicked.
		click(c.lvTimeList, 1);
		c.btnCapture.performClick();
		assertEquals("2", c.tvTimer.getText().toString());
		Phone.waitFor("focus frames", () -> c.ivShow.flag == 1 && c.ivShow.focusList != null && !c.ivShow.focusList.isEmpty());
		assertEquals(View.GONE, c.tvTimer.getVisibility());
		Phone.waitFor("new thumbnail", () -> Phone.shown(c.ivShowSmall) != before);
		// The camera starts with three photos, so one capture makes four.
		assertEquals(4, cam.photos().size());
		Phone.waitFor("live view again", () -> c.btnCapture.isEnabled());
	}

	@Test
	public void zoomSendsTheSeekBarMoveAsARelativeStep() throws Exception {
		CameraActivity c = ready();
		// The listener is called directly because setProgress alone does not call the start and
		// stop tracking callbacks.
		SeekBar.OnSeekBarChangeListener l = ReflectionHelpers.getField(c, "mBarChangeListener");
		// Moving 0 to 4 and then 4 to 1 sends steps of +4 and -3; the camera's zoom field must
		// equal the target after each move.
		for (int to : new int[] { 4, 1 }) {
			l.onStartTrackingTouch(c.sbZoom);
			c.sbZoom.setProgress(to);
			l.onStopTrackingTouch(c.sbZoom);
			// Capture stays disabled while the zoom request runs.
			assertTrue(!c.btnCapture.isEnabled());
			Phone.waitFor("zoom done", () -> c.btnCapture.isEnabled());
			assertEquals(to, (int) ReflectionHelpers.getField(cam, "zoom"));
		}
	}

	@Test
	public void flashModeIsSetOnlyWhileTheCoverIsOpen() throws Exception {
		CameraActivity c = ready();
		c.btnFlash.performClick();
		assertEquals(View.VISIBLE, c.lvFlashList.getVisibility());
		assertEquals(3, c.lvFlashList.getAdapter().getCount());
		// Row 0 of the three-row flash list sets flash mode 3 on the camera.
		click(c.lvFlashList, 0);
		Phone.waitFor("flash set", () -> c.btnCapture.isEnabled());
		assertEquals(3, c.mWifiFunc.WiFi_GetDSCFlashMode());

		// Closing the cover reaches the app as a camera event, so the test waits for
		// isFlashCoverOpen to change.
		cam.cover(false);
		Phone.waitFor("cover closed", () -> !c.isFlashCoverOpen);
		c.btnFlash.performClick();
		assertEquals(View.GONE, c.lvFlashList.getVisibility());
		assertEquals(1, c.lvFlashList.getAdapter().getCount());
	}

	/** Taps the last thumbnail and starts the photo pager the camera tab asked for. */
	static SingleCameraActivity pager(CameraActivity c) throws InterruptedException {
		// Robolectric only records started activities, so the pager is built here from the intent
		// the tab asked for.
		return Robolectric.buildActivity(SingleCameraActivity.class, pagerIntent(c)).setup().get();
	}

	static Intent pagerIntent(CameraActivity c) throws InterruptedException {
		c.ivShowSmall.performClick();
		Intent[] next = new Intent[1];
		// The start happens asynchronously, so the intent is polled; the array slot lets the
		// lambda hand it back.
		Phone.waitFor("photo pager", () -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		return next[0];
	}

	@Test
	public void thumbnailOpensTheCamerasPhotosAndSavesTheShownOriginal() throws Exception {
		SingleCameraActivity s = pager(ready());
		Phone.waitFor("original downloaded", () -> s.currentButtonMode == SingleCameraActivity.BUTTON_MODE_SAVE);
		assertEquals(3, s.cameraFileList.size());
		// The pager opens on the last of three photos, index 2.
		assertEquals(2, s.currentSelectedPoi);
		s.btnSaveToPhone.performClick();
		File[] saved = new File(s.SavePath).listFiles((d, n) -> n.startsWith("IMG_0003"));
		assertEquals(1, saved.length);
		// The saved file must match the camera's third photo byte for byte.
		assertArrayEquals(Files.readAllBytes(cam.photos().get(2).toPath()), Files.readAllBytes(saved[0].toPath()));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void cameraPushIsReceivedWithProgressAndCancelStopsIt() throws Exception {
		SingleCameraActivity s = pager(ready());
		Phone.waitFor("original downloaded", () -> s.currentButtonMode == SingleCameraActivity.BUTTON_MODE_SAVE);
		cam.push();
		Phone.waitFor("push overlay", () -> s.rl_browsemode.getVisibility() == View.VISIBLE);
		Phone.waitFor("push done", () -> s.rl_browsemode.getVisibility() == View.GONE);
		// Three pushed photos give three byHandle files and a progress of 3.
		assertEquals(3, new File(s.SavePath).listFiles((d, n) -> n.startsWith("byHandle")).length);
		assertEquals(3, s.pb_browsemode_progress.getProgress());
		assertEquals("3 photos downloaded.", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_message)).getText().toString());
		// pushed files are named byHandle<i>_<second>: a real camera's next push starts in a later second
		long second = System.currentTimeMillis() / 1000;
		Phone.waitFor("the next second", () -> System.currentTimeMillis() / 1000 > second);

		// a large photo first: the camera is still reading it when the phone cancels
		ImageIO.write(new BufferedImage(4000, 3000, BufferedImage.TYPE_INT_RGB), "jpg", new File(cam.photos().get(0).getParentFile(), "IMG_0000.JPG"));
		cam.push();
		Phone.waitFor("push overlay", () -> s.rl_browsemode.getVisibility() == View.VISIBLE);
		// The cancel is confirmed through the dialog's left button.
		s.btn_browsemode_cancel.performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_left).performClick();
		Phone.waitFor("push cancelled", () -> s.rl_browsemode.getVisibility() == View.GONE);
		// The count stays 3, so the cancelled push leaves no new byHandle file.
		assertEquals(3, new File(s.SavePath).listFiles((d, n) -> n.startsWith("byHandle")).length);
	}

	@Test
	public void backTabSwitchScreenOffAndWifiLossEndOrParkTheSession() throws Exception {
		CameraActivity c = ready();
		MainActivity main = (MainActivity) c.getParent();
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Back leaves for EntranceActivity but keeps the session parked in the app.
		assertTrue(Phone.next() instanceof EntranceActivity);
		assertTrue(app().getGlobalWiFi_Function() != null);

		main = open(MainActivity.pageCamera);
		CameraActivity again = tab(main);
		Phone.waitFor("parked session reused", () -> again.btnCapture != null && again.btnCapture.isEnabled());
		// Switching to the LocalSD tab also keeps the session.
		main.findViewById(R.id.ib_LocalSD).performClick();
		Phone.waitFor("tab switched", () -> tab2(again) instanceof LocalSDActivity);
		assertTrue(app().getGlobalWiFi_Function() != null);

		CameraActivity third = tab(open(MainActivity.pageCamera));
		Phone.waitFor("parked session reused", () -> third.btnCapture != null && third.btnCapture.isEnabled());
		// Screen-off ends the session and finishes the tab; setScreeaStateInit then resets the
		// screen state so ready works again.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		Phone.waitFor("ended on screen-off", () -> app().getGlobalWiFi_Function() == null && third.isFinishing());
		assertTrue(Phone.next() instanceof EntranceActivity);
		app().setScreeaStateInit();

		CameraActivity fourth = ready();
		WiFi_Function lost = fourth.mWifiFunc;
		// Losing Wi-Fi finishes the tab at once, clears the global session and returns to
		// EntranceActivity.
		Phone.wifi(null);
		assertTrue(fourth.isFinishing());
		assertNull(app().getGlobalWiFi_Function());
		assertEquals(EntranceActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
		// The global reference is already null here, so tearDown would not end this session; it is
		// ended here with the saved reference.
		endPhoneSession(lost);
	}

	@Test
	public void photoPagerOpeningAfterTheWifiDroppedLeavesTheCamera() throws Exception {
		CameraActivity c = ready();
		WiFi_Function lost = c.mWifiFunc;
		// The pager intent is taken while Wi-Fi is up, and the pager is built only after Wi-Fi
		// drops.
		Intent photos = pagerIntent(c);
		Phone.wifi(null);
		SingleCameraActivity pager = Robolectric.buildActivity(SingleCameraActivity.class, photos).setup().get();
		Phone.waitFor("pager left the camera", () -> pager.isFinishing() && app().getGlobalWiFi_Function() == null);
		endPhoneSession(lost);
	}

	static Activity tab2(CameraActivity c) {
		// The parent's current activity is read anew on each call, so a tab switch becomes visible
		// through it.
		return ((MainActivity) c.getParent()).getLocalActivityManager().getCurrentActivity();
	}
}
