/*
 * Tests the phone-files tab end to end on Robolectric. photo() draws quadrant-coloured JPEGs under
 * the app's local DCIM path; the tab lists them by folder and file, opens them one at a time,
 * rotates and crops them, and shares them. Activities are chained by hand: a click queues an
 * intent, Phone.next() builds the next activity, and receiveResult hands results back. The sharing
 * tests start a StandInCamera on localhost and open a WiFi_Function session, so the share page
 * must leave the camera network, for a saved Wi-Fi or for mobile data, before it sends. The last
 * tests call the folder and file listers and the crop view directly.
 */
package com.brarovex.dcasst2.LocalSD;

import static com.brarovex.dcasst2.Phone.shown;
import static com.brarovex.dcasst2.WiFiSD.Gh680FilesJobsTest.pickShareApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brarovex.dcasst2.AppRunner;
import com.brarovex.dcasst2.EntranceActivity;
import com.brarovex.dcasst2.MainActivity;
import com.brarovex.dcasst2.Phone;
import com.brarovex.dcasst2.R;
import com.brarovex.dcasst2.SNSShare;
import com.brarovex.dcasst2.common.ApplicationHelper;
import com.brarovex.dcasst2.common.CommonData;
import com.brarovex.dcasst2.common.CropView;
import com.main.Wifi.WiFi_Function.WiFi_Function;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.function.Function;

import javax.imageio.ImageIO;

import standin.StandInCamera;

/** The phone files tab, one photo with rotate and crop, sharing. */
@RunWith(AppRunner.class)
public class LocalSDJobsTest {
	/**
	 * An SSID in the GH680 naming pattern, which the share tests join before sharing.
	 */
	static final String CAMERA = "BenQ_GH680_00:11:22:33";
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	File dcim;

	@Before
	public void setUp() throws Exception {
		Phone.boot();
		// Each test starts on an ordinary network rather than the camera.
		Phone.wifi("HomeNet");
		dcim = new File(CommonData.LOCAL_DEFAULT_PATH + "DCIM");
		// the media provider knows no photo, so thumbnails come from the files themselves
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).setCursor(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new BaseCursor() {
					@Override
					public int getCount() {
						return 0;
					}

					@Override
					public void close() {
					}
				});
	}

	/** A photo's quarters, top-left, top-right, bottom-left, bottom-right: a turn or a cut shows where each went. */
	static final int RED = 0xE02020, GREEN = 0x20C020, BLUE = 0x2020E0, WHITE = 0xFFFFFF;
	static final int[] QUADRANTS = { RED, GREEN, BLUE, WHITE };

	/**
	 * Writes a JPEG split into four coloured quarters, so colours come back only approximately and
	 * are compared with Phone.near. The last-modified time is set because the file list sorts by
	 * it.
	 */
	private static File photo(File dir, String name, int w, int h, long time) throws Exception {
		dir.mkdirs();
		File f = new File(dir, name);
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				img.setRGB(x, y, QUADRANTS[y * 2 / h * 2 + x * 2 / w]);
		ImageIO.write(img, "jpg", f);
		f.setLastModified(time);
		return f;
	}

	/** Entrance row 2, as a user reaches the phone files. */
	private static MainActivity openPhoneFiles() {
		EntranceActivity menu = Robolectric.buildActivity(EntranceActivity.class).setup().get();
		ListView rows = menu.findViewById(R.id.lv_entrance_list);
		rows.performItemClick(rows.getAdapter().getView(2, null, rows), 2, 2);
		return (MainActivity) Phone.next();
	}

	private static LocalSDActivity page(MainActivity main) {
		return (LocalSDActivity) main.getLocalActivityManager().getCurrentActivity();
	}

	private static void tap(GridView g, int pos) {
		// Passes the child view at pos, so pos must be a visible child; the grids here are small
		// enough for all cells to show.
		g.performItemClick(g.getChildAt(pos), pos, pos);
	}

	@SuppressWarnings("unchecked")
	private static String cell(GridView g, int pos, String key) {
		// A missing key makes toString throw, which fails the test.
		return ((HashMap<String, Object>) g.getAdapter().getItem(pos)).get(key).toString();
	}

	@Test
	public void foldersFilesThumbnailsSelectionAndBack() throws Exception {
		photo(dcim, "loose.jpg", 64, 48, 1_600_000_000_000L);
		File trip = new File(dcim, "Trip");
		photo(trip, "b.jpg", 60, 80, 1_600_000_200_000L);
		photo(trip, "a.jpg", 80, 60, 1_600_000_100_000L);
		// This photo sits in a subfolder named cache and must stay out of the folder list, which
		// shows only two entries.
		photo(new File(trip, "cache"), "c.jpg", 10, 10, 1);
		MainActivity main = openPhoneFiles();
		LocalSDActivity local = page(main);
		GridView folders = local.findViewById(R.id.gv_folder_list), files = local.findViewById(R.id.gv_content_list);
		Phone.waitFor("folders", () -> folders.getAdapter() != null && folders.getChildCount() == 2);
		assertEquals("sdcard", cell(folders, 0, "file_name"));
		assertEquals("Trip", cell(folders, 1, "file_name"));
		// Trip's cover is the vertical kind, and the wait below checks b.jpg, the newest and
		// portrait (60x80), as the cover.
		assertEquals("type_v", cell(folders, 1, "img_type"));
		ImageView coverV = folders.getChildAt(1).findViewById(R.id.iv_folder_image_v);
		Phone.waitFor("folder cover", () -> coverV.getVisibility() == View.VISIBLE && new File(CommonData.IMAGE_THUMBNAIL_LOCAL + "b.jpg").exists());

		tap(folders, 1);
		Phone.waitFor("files", () -> files.getVisibility() == View.VISIBLE && files.getChildCount() == 2);
		// Files are listed oldest first, so a.jpg, modified 100 s before b.jpg, comes first.
		assertEquals("a.jpg", cell(files, 0, "file_name"));
		ImageView thumbA = files.getChildAt(0).findViewById(R.id.iv_image), thumbB = files.getChildAt(1).findViewById(R.id.iv_image);
		// The thumbnails must show at the photos' own widths: 80 for a.jpg and 60 for b.jpg.
		Phone.waitFor("thumbnails", () -> shown(thumbA) != null && shown(thumbA).getWidth() == 80 && shown(thumbB) != null && shown(thumbB).getWidth() == 60);
		assertTrue(new File(CommonData.IMAGE_THUMBNAIL_LOCAL + "a.jpg").exists());

		View bar = main.findViewById(R.id.ll_file_button_group), share = main.findViewById(R.id.ib_share);
		assertEquals(View.GONE, bar.getVisibility());
		local.findViewById(R.id.btn_selection).performClick();
		assertEquals(View.VISIBLE, bar.getVisibility());
		// Share stays disabled until a file is selected. Tapping the same cell a second time
		// clears the selection again.
		assertFalse(share.isEnabled());
		tap(files, 1);
		assertTrue(share.isEnabled());
		tap(files, 1);
		assertFalse(share.isEnabled());

		// The first back leaves selection mode, the second returns to the folder grid, and the
		// third finishes MainActivity and returns to the entrance.
		back(main);
		assertEquals(View.GONE, bar.getVisibility());
		back(main);
		Phone.waitFor("folders again", () -> folders.getVisibility() == View.VISIBLE && files.getVisibility() != View.VISIBLE);
		back(main);
		assertTrue(main.isFinishing());
		assertTrue(Phone.next() instanceof EntranceActivity);
	}

	/** Opens the only folder, which holds n photos. */
	private static GridView openTrip(MainActivity main, int n) throws Exception {
		GridView folders = page(main).findViewById(R.id.gv_folder_list), files = page(main).findViewById(R.id.gv_content_list);
		// Lets the listing job's posted result reach the grid before polling.
		shadowOf(Looper.getMainLooper()).idle();
		// Expects exactly one folder, so callers must put their photos only under Trip.
		Phone.waitFor("one folder", () -> folders.getAdapter().getCount() == 1 && folders.getChildCount() == 1);
		tap(folders, 0);
		Phone.waitFor("its photos", () -> files.getVisibility() == View.VISIBLE && files.getAdapter().getCount() == n && files.getChildCount() == n);
		return files;
	}

	@Test
	public void onePhotoTurnedAndCroppedIsSavedAndShown() throws Exception {
		File trip = new File(dcim, "Trip"), a = photo(trip, "a.jpg", 80, 60, 1_600_000_100_000L);
		File b = photo(trip, "b.jpg", 1600, 1200, 1_600_000_200_000L);
		MainActivity main = openPhoneFiles();
		tap(openTrip(main, 2), 0);
		singlePhotoActivity one = (singlePhotoActivity) Phone.next();
		assertEquals("a.jpg", ((TextView) one.findViewById(R.id.tv_title)).getText().toString());

		one.findViewById(R.id.btn_rotate).performClick();
		RotateActivity rotate = (RotateActivity) Phone.next();
		// One right turn makes 80x60 into 60x80. Red (top-left) moves to top-right, blue
		// (bottom-left) to top-left, and green (top-right) to bottom-right, which the samples
		// below check.
		rotate.findViewById(R.id.btn_rotate_right).performClick();
		rotate.findViewById(R.id.ll_btn_done).performClick();
		Phone.waitFor("rotated", rotate::isFinishing);
		assertEquals(Activity.RESULT_FIRST_USER, shadowOf(rotate).getResultCode());
		BufferedImage turned = ImageIO.read(a);
		assertEquals(60, turned.getWidth());
		assertEquals(80, turned.getHeight());
		assertTrue(Phone.near(turned.getRGB(55, 4), RED));
		assertTrue(Phone.near(turned.getRGB(4, 4), BLUE));
		assertTrue(Phone.near(turned.getRGB(55, 75), GREEN));
		// The result is handed back by hand, so the single-photo page reloads the turned file.
		shadowOf(one).receiveResult(rotate.getIntent(), shadowOf(rotate).getResultCode(), null);
		// The tag selects the gallery page at position 0.
		ImageView big = one.findViewById(R.id.gl_mygallery).findViewWithTag(0).findViewById(R.id.iv_show);
		Phone.waitFor("turned photo shown", () -> shown(big) != null && shown(big).getHeight() == 80);

		one.findViewById(R.id.btn_crop).performClick();
		CropActivity crop = (CropActivity) Phone.next();
		shadowOf(Looper.getMainLooper()).idle();
		CropView frame = crop.findViewById(R.id.iv_image);
		float x = frame.getWidth() / 2f;
		// Drags the frame's top edge to 10 px below its middle, which should leave a crop smaller
		// than 60x40.
		drag(frame, x, frame.getmCropTop(), x, (frame.getmCropTop() + frame.getmCropButtom()) / 2 + 10);
		// The saved size and offset are in image pixels and are read before done is clicked. The
		// written file must match them.
		int w = frame.getSavedWidth(), h = frame.getSavedHeight(), left = frame.getSavedX(), top = frame.getSavedY();
		assertTrue(w < 60 && h < 40);
		crop.findViewById(R.id.ll_btn_done).performClick();
		Phone.waitFor("cropped", crop::isFinishing);
		assertEquals(1, shadowOf(crop).getResultCode());
		BufferedImage cut = ImageIO.read(a);
		assertEquals(w, cut.getWidth());
		assertEquals(h, cut.getHeight());
		for (int[] p : new int[][] { { 4, 4 }, { w - 5, 4 }, { 4, h - 5 }, { w - 5, h - 5 } })
			assertTrue(Phone.near(cut.getRGB(p[0], p[1]), turned.getRGB(left + p[0], top + p[1])));
		shadowOf(one).receiveResult(crop.getIntent(), 1, null);

		one.findViewById(R.id.btn_back).performClick();
		assertTrue(one.isFinishing());
		// Saving gave a.jpg a newer modified time than b.jpg, so after reopening, the oldest-first
		// list shows it second.
		shadowOf(main).receiveResult(one.getIntent(), shadowOf(one).getResultCode(), null);
		GridView files = openTrip(main, 2);
		assertEquals("a.jpg", cell(files, 1, "file_name"));
		ImageView thumb = files.getChildAt(1).findViewById(R.id.iv_image);
		Phone.waitFor("cropped thumbnail", () -> shown(thumb) != null && shown(thumb).getWidth() == w && shown(thumb).getHeight() == h);

		// a photo larger than the screen, turned left twice, keeps its size
		tap(files, 0);
		singlePhotoActivity other = (singlePhotoActivity) Phone.next();
		other.findViewById(R.id.btn_rotate).performClick();
		rotate = (RotateActivity) Phone.next();
		rotate.findViewById(R.id.btn_rotate_left).performClick();
		rotate.findViewById(R.id.btn_rotate_left).performClick();
		rotate.findViewById(R.id.ll_btn_done).performClick();
		Phone.waitFor("rotated", rotate::isFinishing);
		BufferedImage upsideDown = ImageIO.read(b);
		assertEquals(1600, upsideDown.getWidth());
		assertEquals(1200, upsideDown.getHeight());
		// Two left turns make a half turn, so red moves from top-left to bottom-right, sampled at
		// (1500, 1100).
		assertTrue(Phone.near(upsideDown.getRGB(1500, 1100), RED));
	}

	private static ConnectivityManager cm() {
		return (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	private static WifiManager wm() {
		return (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
	}

	/** Selects the given cells of the file grid in select mode and taps the share button. */
	private static void share(MainActivity main, GridView files, int... cells) {
		// Enters selection mode first, because taps outside it would open the photo instead of
		// selecting it.
		page(main).findViewById(R.id.btn_selection).performClick();
		for (int c : cells)
			tap(files, c);
		main.findViewById(R.id.ib_share).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Picks the only app of the share list; SNSShare starts. */
	private static SNSShare pick() {
		pickShareApp();
		return (SNSShare) Phone.next();
	}

	private static void choose(Activity a, int row) {
		ListView l = a.findViewById(R.id.lv_wifi_list);
		l.performItemClick(l.getAdapter().getView(row, null, l), row, row);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A GH680 session with the stand-in camera, opened as the app's connect task opens one. */
	private static WiFi_Function session() throws Exception {
		WiFi_Function f = new WiFi_Function();
		f.SetWifiManager(wm());
		f.SetDscIP(CommonData.DSC_IP);
		f.SetDscSsid(wm().getConnectionInfo().getSSID());
		// 15740 is the PTP/IP port.
		f.SetDscPort(15740);
		// A fixed 16-byte GUID is given to the session.
		byte[] guid = new byte[16];
		Arrays.fill(guid, (byte) 0x97);
		f.SetAndroidGuId(guid);
		f.SetAndroidName("phone");
		// One main-looper handler with no handling receives all eight message ids, so session
		// messages are simply dropped.
		f.WiFi_SetHandler(new Handler(Looper.getMainLooper()), 1001, 1002, 1003, 1004, 1005, 1006, 1007, 1008);
		f.WiFi_SetTimeout(10000);
		f.WiFi_AP_Init();
		// Joining the camera's Wi-Fi and opening the PTP/IP session are each polled until their
		// status leaves 0, and each must end as 1.
		Phone.waitFor("Wi-Fi joined", () -> f.WiFi_AP_Connect_CheckStatus() != 0);
		assertEquals(1, f.WiFi_AP_Connect_CheckStatus());
		f.WiFi_PTPIP_Init();
		Phone.waitFor("camera session", () -> f.WiFi_PTPIP_Connect_CheckStatus() != 0);
		assertEquals(1, f.WiFi_PTPIP_Connect_CheckStatus());
		f.WiFi_SetTimeout(0);
		((ApplicationHelper) RuntimeEnvironment.getApplication()).setWiFi_Function(f);
		return f;
	}

	@Test
	public void onePhotoSharedOverAnOutsideWifiAfterTheCameraSessionEnds() throws Exception {
		File trip = new File(dcim, "Trip"), a = photo(trip, "a.jpg", 80, 60, 1_600_000_100_000L);
		photo(trip, "b.jpg", 80, 60, 1_600_000_200_000L);
		ComponentName box = Phone.install("com.dropbox.android", "com.dropbox.android.activity.DropboxSendTo");
		Phone.install("org.example.notes", "org.example.notes.SendTo");
		WifiConfiguration cafe = new WifiConfiguration();
		cafe.SSID = "\"CafeNet\"";
		// A saved network that is in range, so the share page has a Wi-Fi to offer besides the
		// camera.
		int cafeId = wm().addNetwork(cafe);
		Phone.scan(CAMERA, "CafeNet");
		Phone.wifi(CAMERA);
		StandInCamera cam = new StandInCamera(tmp.newFolder("cam"), "127.0.0.1");
		cam.start();
		try {
			WiFi_Function s = session();
			MainActivity main = openPhoneFiles();
			share(main, openTrip(main, 2), 0);
			SNSShare sns = pick();
			assertEquals(View.GONE, main.findViewById(R.id.ll_file_button_group).getVisibility());
			// Row 0 opens the Wi-Fi list. Its single entry (the camera's SSID is not offered) is
			// chosen next, which enables the saved network.
			choose(sns, 0);
			assertEquals(1, ((ListView) sns.findViewById(R.id.lv_wifi_list)).getAdapter().getCount());
			choose(sns, 0);
			assertEquals(cafeId, (int) shadowOf(wm()).getLastEnabledNetwork().first);
			// Reporting the new network as joined lets the page end the camera session and send.
			Phone.wifi("CafeNet");
			Phone.waitFor("share page closed", sns::isFinishing);
			// Before sending, the global session must be cleared and the camera's leave must have
			// ended as OK.
			assertNull(((ApplicationHelper) RuntimeEnvironment.getApplication()).getGlobalWiFi_Function());
			assertEquals(1, s.WiFi_PTPIP_Leave_CheckStatus());
			Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			assertEquals(Intent.ACTION_SEND, sent.getAction());
			assertEquals(box, sent.getComponent());
			// One selected photo goes out as ACTION_SEND with its file Uri as the stream.
			assertEquals(Uri.fromFile(a), sent.getParcelableExtra(Intent.EXTRA_STREAM));
		} finally {
			cam.stop();
		}
	}

	@Test
	public void severalPhotosSharedOverMobileDataLeavingTheCamera() throws Exception {
		File trip = new File(dcim, "Trip"), a = photo(trip, "a.jpg", 80, 60, 1_600_000_100_000L), b = photo(trip, "b.jpg", 80, 60, 1_600_000_200_000L);
		ComponentName box = Phone.install("com.dropbox.android", "com.dropbox.android.activity.DropboxSendTo");
		Phone.wifi(CAMERA);
		StandInCamera cam = new StandInCamera(tmp.newFolder("cam"), "127.0.0.1");
		cam.start();
		try {
			WiFi_Function s = session();
			MainActivity main = openPhoneFiles();
			share(main, openTrip(main, 2), 0, 1);
			SNSShare sns = pick();
			// Row 1 is mobile data. The dialog's left button confirms it, and Wi-Fi is then turned
			// off.
			choose(sns, 1);
			ShadowDialog.getLatestDialog().findViewById(R.id.btn_left).performClick();
			Phone.waitFor("Wi-Fi off", () -> !wm().isWifiEnabled());
			assertEquals(1, s.WiFi_PTPIP_Leave_CheckStatus());
			// Advances 2.5 s of main-looper time and then announces a connectivity change. After
			// that, the page must finish and send.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
			RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
			Phone.waitFor("share page closed", sns::isFinishing);
			Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			assertEquals(Intent.ACTION_SEND_MULTIPLE, sent.getAction());
			assertEquals(box, sent.getComponent());
			// Two selected photos go out as ACTION_SEND_MULTIPLE, with both Uris in selection
			// order.
			assertEquals(Arrays.asList(Uri.fromFile(a), Uri.fromFile(b)), sent.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
		} finally {
			cam.stop();
		}
	}

	@Test
	public void withoutShareAppAToastWithoutNetworkThePageAndTheStoredChoice() throws Exception {
		photo(new File(dcim, "Trip"), "a.jpg", 80, 60, 1_600_000_100_000L);
		MainActivity main = openPhoneFiles();
		share(main, openTrip(main, 1), 0);
		// With no share app installed, pressing share only shows a toast.
		assertEquals(main.getString(R.string.text_no_available_share_app), ShadowToast.getTextOfLatestToast());

		Phone.install("com.dropbox.android", "com.dropbox.android.activity.DropboxSendTo");
		// Mobile data is present but disconnected, and the scan finds no access point. After
		// choosing row 0, the page must show the no-internet screen naming the download folder.
		shadowOf(cm()).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
		Phone.scan();
		main.findViewById(R.id.ib_share).performClick();
		SNSShare sns = pick();
		choose(sns, 0);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(Phone.screen(sns), Phone.screen(sns).contains(CommonData.IMAGE_DOWNLOAD_PATH + "DCIM/"));
		sns.findViewById(R.id.btn_goto_show_download_pics).performClick();
		assertTrue(sns.isFinishing());
		// That screen's button finishes the page and stores 5 under no_3g_goto.
		assertEquals(5, main.getSharedPreferences("no_3g", Context.MODE_PRIVATE).getInt("no_3g_goto", -1));
	}

	/** A finger on the crop frame from (x, y) to (toX, toY). */
	private static void drag(CropView v, float x, float y, float toX, float toY) {
		// All three events carry time 0. The frame follows the finger from the down point straight
		// to the up point.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, toX, toY, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, toX, toY, 0));
	}

	// Faults in the rules the jobs rest on.

	@SuppressWarnings("unchecked")
	private static ArrayList<HashMap<String, Object>> listed(Function<Handler, Runnable> task) {
		ArrayList<Object> got = new ArrayList<>();
		// The job runs on the test thread and posts its list as a message object. That is why the
		// looper is idled before reading, and a job that posts nothing makes get(0) throw.
		task.apply(new Handler(Looper.getMainLooper(), m -> got.add(m.obj))).run();
		shadowOf(Looper.getMainLooper()).idle();
		return (ArrayList<HashMap<String, Object>>) got.get(0);
	}

	@Test
	public void foldersAreFoundAtAnyDepthAndFilesSortByDateAlsoBefore2001() throws Exception {
		// A nested folder is listed by its own name, Day1. Trip, which holds only that subfolder,
		// is not listed.
		photo(new File(dcim, "Trip/Day1"), "x.jpg", 8, 8, 1_600_000_000_000L);
		// A folder whose name starts with a dot must be left out of the list.
		photo(new File(dcim, ".thumbs"), "h.jpg", 8, 8, 1_600_000_000_000L);
		File old = new File(dcim, "Old");
		photo(old, "2020.jpg", 8, 8, 1_600_000_000_000L);
		// This time is the older of the two, so 1999.jpg must sort first.
		photo(old, "1999.jpg", 8, 8, 915_148_800_000L);
		ArrayList<String> names = new ArrayList<>();
		for (HashMap<String, Object> f : listed(h -> new GetLocalSDFolder(h, dcim.getPath())))
			names.add(f.get("file_name") + ":" + f.get("file_count"));
		Collections.sort(names);
		assertEquals(Arrays.asList("Day1:1", "Old:2"), names);
		ArrayList<HashMap<String, Object>> files = listed(h -> new GetLocalSDFile(h, old.getPath(), RuntimeEnvironment.getApplication()));
		assertEquals("1999.jpg", files.get(0).get("file_name"));
		// A folder that does not exist yields an empty list rather than an error.
		assertTrue(listed(h -> new GetLocalSDFile(h, new File(dcim, "Gone").getPath(), RuntimeEnvironment.getApplication())).isEmpty());
	}

	@Test
	public void aPortraitPhotoCroppedToItsFullWidthIsSavedCropped() throws Exception {
		File p = photo(dcim, "p.jpg", 720, 1280, 1_600_000_000_000L);
		CropActivity crop = Robolectric.buildActivity(CropActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), CropActivity.class).putExtra("file_path", p.getPath())).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		CropView frame = crop.findViewById(R.id.iv_image);
		float mid = (frame.getmCropTop() + frame.getmCropButtom()) / 2, x = frame.getWidth() / 2f;
		// Dragging the left edge to -100 and the right edge to 5000 must clamp the frame to the
		// photo's full width. The top edge is then moved to the middle.
		drag(frame, frame.getmCropLeft(), mid, -100, mid);
		drag(frame, frame.getmCropRight(), mid, 5000, mid);
		drag(frame, x, frame.getmCropTop(), x, mid);
		int w = frame.getSavedWidth(), h = frame.getSavedHeight();
		crop.findViewById(R.id.ll_btn_done).performClick();
		Phone.waitFor("cropped", crop::isFinishing);
		BufferedImage cut = ImageIO.read(p);
		// The written file must have exactly the saved width and height.
		assertEquals(w + "x" + h, cut.getWidth() + "x" + cut.getHeight());
	}

	@Test
	public void aPhoneWithoutMobileDataFindingNoAccessPointShowsTheNoInternetPage() {
		// Without any mobile network info, an empty scan must still land on the no-internet page.
		shadowOf(cm()).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		SNSShare sns = Robolectric.buildActivity(SNSShare.class, new Intent(RuntimeEnvironment.getApplication(), SNSShare.class)).setup().get();
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(sns.findViewById(R.id.btn_goto_show_download_pics));
	}

	private static void back(MainActivity main) {
		// Calls onKeyDown directly, then runs the work it posted.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
