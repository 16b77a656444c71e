package com.brarovex.dcasst2.g2f;

import static com.brarovex.dcasst2.Camera.Gh680CameraJobsTest.open;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brarovex.dcasst2.AppRunner;
import com.brarovex.dcasst2.EntranceActivity;
import com.brarovex.dcasst2.MainActivity;
import com.brarovex.dcasst2.Phone;
import com.brarovex.dcasst2.R;
import com.brarovex.dcasst2.Camera.CameraActivity;
import com.brarovex.dcasst2.Camera.SingleCameraActivity;
import com.brarovex.dcasst2.LocalSD.LocalSDActivity;
import com.brarovex.dcasst2.common.ApplicationHelper;
import com.brarovex.dcasst2.common.CommonData;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import standin.StandInCamera;

/** The camera tab with a G2F camera: the stand-in camera on loopback, the phone on its SSID. */
@RunWith(AppRunner.class)
public class G2fCameraJobsTest {
	/**
	 * The network name the phone reports. In the access point test, the two scanned names with the
	 * BenQ_G2F_ prefix are listed and HomeNet is not.
	 */
	static final String SSID = "BenQ_G2F_00:11:22:33:44:55";
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Saved originals and pushed photos land here, and tests find them by file name prefix.
	 */
	static final File SAVED = new File(CommonData.IMAGE_DOWNLOAD_PATH + "DCIM/");
	/**
	 * Created fresh for each test on the temporary folder. Tests read its fields (zoom, maxZoom,
	 * session) to see what the camera received.
	 */
	StandInCamera cam;
	/**
	 * Holds the camera's photo files, such as IMG_0003.JPG, which assertSaved compares byte for
	 * byte with what the app saved.
	 */
	File folder;

	@Before
	public void setUp() throws Exception {
		Phone.boot();
		// The store is reset before the camera starts, so no handle list or handler from an
		// earlier test survives.
		freshStore();
		folder = tmp.newFolder("cam");
		cam = new StandInCamera(folder, "127.0.0.1");
		cam.start();
	}

	@After
	public void tearDown() throws Exception {
		end(cam);
	}

	/** Stops live view, ends a session left open, stops the stand-in camera. */
	static void end(StandInCamera cam) throws Exception {
		// Live view is stopped before the session it streams over is ended.
		new LiveWrapper().stopRTSP();
		PTPIPFunction f = app().getGlobalPTPIPFunction();
		// A test that never connected leaves no global function, so the end call is skipped.
		if (f != null)
			f.WiFiPTPIPEnd();
		app().setPTPIPFunction(null);
		// Waiting on the private static mInstance means the camera is stopped only after the app
		// has dropped its PTPIPFunction singleton.
		Field instance = PTPIPFunction.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		// The (Object) cast picks the field(Field, Object) overload, because a bare null would fit
		// both overloads and not compile. A null target reads the static field.
		Phone.waitFor("session ended", () -> field(instance, (Object) null) == null);
		cam.stop();
	}

	static ApplicationHelper app() {
		return (ApplicationHelper) RuntimeEnvironment.getApplication();
	}

	/** Each test is a new start of the app: the G2F client's process-wide store begins empty. */
	static void freshStore() throws Exception {
		// Clearing the static mInstance makes the next getInstance() build a new store, as a cold
		// app start would.
		Field f = CentralizedDataStorage.class.getDeclaredField("mInstance");
		f.setAccessible(true);
		f.set(null, null);
	}

	/** A field of the stand-in's state (what the camera holds). */
	static Object field(Object o, String name) {
		try {
			// getDeclaredField searches only the object's own class, not its superclasses.
			// Reflection failures are rethrown unchecked so the lambdas passed to waitFor can call
			// this.
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return field(f, o);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The checked exception is wrapped for the same reason. For a static Field, o may be null.
	 */
	static Object field(Field f, Object o) {
		try {
			return f.get(o);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The camera tab on the camera's Wi-Fi, waited for until live view runs. */
	static CameraActivity liveCamera() throws InterruptedException {
		// Joining the SSID before the tab opens makes the app connect instead of showing the
		// access point list.
		Phone.wifi(SSID);
		CameraActivity c = (CameraActivity) open(MainActivity.pageCamera).getLocalActivityManager().getCurrentActivity();
		// An enabled capture button marks connect, init and live view as finished. The button may
		// be absent while the connect pages show, hence the null check.
		Phone.waitFor("live view", () -> c.findViewById(R.id.btn_Capture) != null && c.findViewById(R.id.btn_Capture).isEnabled());
		return c;
	}

	/**
	 * Tests compare the returned Bitmap by identity to detect a new frame or thumbnail.
	 */
	static Bitmap shown(Activity a, int id) {
		return Phone.shown((ImageView) a.findViewById(id));
	}

	/**
	 * Robolectric removes each intent it returns, so a polling wait sees each started intent once
	 * and skips past intents it does not want.
	 */
	static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void findingTheCameraWifiListsCameraAccessPointsThenAsksForThePassword() throws Exception {
		// The phone is on another network while the scan shows two camera access points and
		// HomeNet.
		Phone.wifi("HomeNet");
		Phone.scan(SSID, "BenQ_G2F_66:77:88:99:AA:BB", "HomeNet");
		CameraActivity c = (CameraActivity) open(MainActivity.pageCamera).getLocalActivityManager().getCurrentActivity();
		Phone.waitFor("access point list", () -> c.findViewById(R.id.lv_wifi_list) != null);
		ListView list = c.findViewById(R.id.lv_wifi_list);
		assertEquals(2, list.getAdapter().getCount());
		// Row 0 is SSID, the first name scanned.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Phone.waitFor("password page", () -> c.findViewById(R.id.text_ssid) != null);
		assertEquals("SSID:" + SSID, ((TextView) c.findViewById(R.id.text_ssid)).getText().toString());
		c.findViewById(R.id.btn_goto_wifisetting).performClick();
		assertEquals(android.provider.Settings.ACTION_WIFI_SETTINGS, nextStarted().getAction());

		// With no camera network left in the scan, reopening the tab leads to an activity started
		// with the message extra no_device.
		Phone.scan("HomeNet");
		open(MainActivity.pageCamera);
		Phone.waitFor("no device", () -> {
			Intent i = nextStarted();
			return i != null && "no_device".equals(i.getStringExtra("message"));
		});
	}

	@Test
	public void refusedConnectShowsTheDenyPage() throws Exception {
		// With allow false the camera refuses. The wait-for-allow page shows at once, then the
		// deny page's button appears.
		cam.allow = false;
		Phone.wifi(SSID);
		CameraActivity c = (CameraActivity) open(MainActivity.pageCamera).getLocalActivityManager().getCurrentActivity();
		assertEquals(View.VISIBLE, c.findViewById(R.id.rl_wait_allow).getVisibility());
		Phone.waitFor("deny page", () -> c.findViewById(R.id.btn_denify_to_main) != null);
	}

	@Test
	public void allowedConnectShowsLastThumbnailZoomRangeAndLiveFrames() throws Exception {
		// Paints every camera photo one colour, so the thumbnail and the live frames can be
		// checked by pixel.
		Phone.paint(cam.photos(), 0x2040D0);
		CameraActivity c = liveCamera();
		assertNotNull(shown(c, R.id.iv_show_small));
		// The zoom bar's range is taken from the camera's maxZoom.
		assertEquals(field(cam, "maxZoom"), ((SeekBar) c.findViewById(R.id.sb_zoom)).getMax());
		assertEquals(3, ((ListView) c.findViewById(R.id.lv_flash_list)).getAdapter().getCount());
		Phone.waitFor("first frame", () -> shown(c, R.id.iv_show) != null);
		Bitmap first = shown(c, R.id.iv_show);
		assertTrue(Phone.near(first.getPixel(first.getWidth() / 2, first.getHeight() / 2), 0x2040D0));
		// A different Bitmap object shows that frames keep coming, not only one.
		Phone.waitFor("next frame", () -> shown(c, R.id.iv_show) != first);
	}

	@Test
	public void captureWithSelfTimerShowsTheQuickViewThumbnail() throws Exception {
		CameraActivity c = liveCamera();
		// The quick view replaces this thumbnail with a new Bitmap, which the wait below detects.
		Bitmap before = shown(c, R.id.iv_show_small);
		ListView times = c.findViewById(R.id.lv_time_list);
		// Row 1 of the self-timer list. Right after the capture click, the countdown text reads 2.
		times.performItemClick(times.getAdapter().getView(1, null, times), 1, 1);
		c.findViewById(R.id.btn_Capture).performClick();
		assertEquals("2", ((TextView) c.findViewById(R.id.tv_timer)).getText().toString());
		Phone.waitFor("quick view", () -> shown(c, R.id.iv_show_small) != before && c.findViewById(R.id.btn_Capture).isEnabled());
		// The camera starts with three photos, so one capture makes four.
		assertEquals(4, cam.photos().size());
		assertEquals(160, shown(c, R.id.iv_show_small).getWidth());
	}

	@Test
	public void zoomSetsTheCameraFocalLength() throws Exception {
		CameraActivity c = liveCamera();
		SeekBar bar = c.findViewById(R.id.sb_zoom);
		SeekBar.OnSeekBarChangeListener l = shadowOf(bar).getOnSeekBarChangeListener();
		// The touch start and stop calls bracket setProgress as a drag would. The bar is disabled
		// right after stop and is enabled again once the camera holds zoom 4.
		l.onStartTrackingTouch(bar);
		bar.setProgress(4);
		l.onStopTrackingTouch(bar);
		assertTrue(!bar.isEnabled());
		Phone.waitFor("zoom set", () -> bar.isEnabled());
		assertEquals(4, field(cam, "zoom"));
	}

	@Test
	public void flashModeIsSetOnTheCamera() throws Exception {
		CameraActivity c = liveCamera();
		c.findViewById(R.id.btn_flash).performClick();
		ListView modes = c.findViewById(R.id.lv_flash_list);
		assertEquals(View.VISIBLE, modes.getVisibility());
		modes.performItemClick(modes.getAdapter().getView(0, null, modes), 0, 0);
		// Row 0 of the flash list reaches the camera as flash value 3. equals is used because
		// field() returns a boxed Integer.
		Phone.waitFor("flash on", () -> field(field(cam, "session"), "flash").equals(3));
	}

	/** Taps the last thumbnail: the camera's photos page, waited for until the shown photo's original is downloaded. */
	static SingleCameraActivity photoPage() throws Exception {
		// The thumbnail click only records an intent, so the test builds SingleCameraActivity from
		// it itself. The one-element array carries the intent out of the lambda.
		CameraActivity c = liveCamera();
		c.findViewById(R.id.iv_show_small).performClick();
		Intent[] started = new Intent[1];
		Phone.waitFor("photo page", () -> (started[0] = nextStarted()) != null);
		SingleCameraActivity s = Robolectric.buildActivity(SingleCameraActivity.class, started[0]).setup().get();
		Phone.waitFor("original downloaded", () -> s.findViewById(R.id.rl_save_group).getVisibility() == View.VISIBLE);
		return s;
	}

	@Test
	public void thumbnailOpensTheCameraPhotosAndSavesTheOriginals() throws Exception {
		SingleCameraActivity s = photoPage();
		s.findViewById(R.id.btn_save_to_phone).performClick();
		// The photos page opens on the newest photo, IMG_0003.
		assertSaved("IMG_0003");
		View save = s.findViewById(R.id.rl_save_group);
		((android.widget.Gallery) s.findViewById(R.id.gl_mygallery)).setSelection(0);
		// Waiting for the save group to hide first keeps the next wait from passing on the old
		// page's state.
		Phone.waitFor("paged", () -> save.getVisibility() != View.VISIBLE);
		Phone.waitFor("first original downloaded", () -> save.getVisibility() == View.VISIBLE);
		s.findViewById(R.id.btn_save_to_phone).performClick();
		assertSaved("IMG_0001");
	}

	void assertSaved(String name) throws Exception {
		// Exactly one saved file may start with the name, and its bytes must equal the camera's
		// .JPG file.
		File[] saved = SAVED.listFiles((d, n) -> n.startsWith(name));
		assertEquals(1, saved.length);
		assertArrayEquals(Files.readAllBytes(new File(folder, name + ".JPG").toPath()), Files.readAllBytes(saved[0].toPath()));
	}

	@Test
	public void cameraPushIsReceivedAndTheCameraCanCancelIt() throws Exception {
		SingleCameraActivity s = photoPage();
		View overlay = s.findViewById(R.id.rl_browsemode);
		// A push started by the camera: the browse overlay shows while photos arrive and hides
		// when they are done.
		cam.push();
		Phone.waitFor("receiving", () -> overlay.getVisibility() == View.VISIBLE);
		Phone.waitFor("received", () -> overlay.getVisibility() == View.GONE);
		// The summary counts three photos, and each one is saved as a byHandle file.
		assertEquals("3 photos downloaded.", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_message)).getText().toString());
		String[] pushed = SAVED.list((d, n) -> n.startsWith("byHandle"));
		assertEquals(3, pushed.length);

		ShadowDialog.getLatestDialog().dismiss();
		cam.push();
		Phone.waitFor("receiving again", () -> overlay.getVisibility() == View.VISIBLE);
		// Cancelling from the camera side leaves fewer than the six files that two full pushes
		// would leave, and no dialog showing.
		cam.cancel();
		Phone.waitFor("cancelled", () -> overlay.getVisibility() == View.GONE);
		assertTrue(SAVED.list((d, n) -> n.startsWith("byHandle")).length < 6);
		assertTrue(!ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void backParksTheSessionAndATabSwitchStopsLiveView() throws Exception {
		CameraActivity c = liveCamera();
		// The camera tab is hosted by MainActivity, which receives the back key.
		MainActivity main = (MainActivity) c.getParent();
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Back returns to EntranceActivity and stops live view, but keeps the global
		// PTPIPFunction.
		assertEquals(EntranceActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertNoMoreFrames(c);
		assertNotNull(app().getGlobalPTPIPFunction());

		CameraActivity again = liveCamera();
		// Coming back reuses the parked session, so the wait-for-allow page stays hidden.
		assertEquals(View.GONE, again.findViewById(R.id.rl_wait_allow).getVisibility());
		MainActivity main2 = (MainActivity) again.getParent();
		main2.findViewById(R.id.ib_LocalSD).performClick();
		Phone.waitFor("phone files tab", () -> main2.getLocalActivityManager().getCurrentActivity() instanceof LocalSDActivity);
		assertNoMoreFrames(again);
		assertNotNull(app().getGlobalPTPIPFunction());
	}

	/**
	 * Waits 300 ms for frames already in flight, then requires the shown Bitmap to stay the same
	 * object for 1.5 s. The deadline sits in an array so the lambdas can see later changes to it.
	 */
	static void assertNoMoreFrames(CameraActivity c) throws InterruptedException {
		long[] until = { System.currentTimeMillis() + 300 };
		Phone.waitFor("frames sent before the stop", () -> System.currentTimeMillis() > until[0]);
		Bitmap last = shown(c, R.id.iv_show);
		until[0] = System.currentTimeMillis() + 1500;
		Phone.waitFor("no frames", () -> System.currentTimeMillis() > until[0]);
		assertSame(last, shown(c, R.id.iv_show));
	}

	@Test
	public void wifiLossAndScreenOffEndTheSession() throws Exception {
		liveCamera();
		// Dropping Wi-Fi starts an activity with isWifiConnect false and clears the global
		// function. The default of true makes an intent without that extra fail the check.
		Phone.wifi(null);
		Phone.waitFor("ended on Wi-Fi loss", () -> {
			Intent i = nextStarted();
			return i != null && !i.getBooleanExtra("isWifiConnect", true);
		});
		assertNull(app().getGlobalPTPIPFunction());

		liveCamera();
		// Screen-off also ends the session, then starts EntranceActivity.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		Phone.waitFor("ended on screen-off", () -> app().getGlobalPTPIPFunction() == null);
		Phone.waitFor("start menu", () -> {
			Intent i = nextStarted();
			return i != null && i.getComponent().getClassName().equals(EntranceActivity.class.getName());
		});
	}
}
