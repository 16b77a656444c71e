package com.brarovex.dcasst2.LocalSD;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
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
import com.brarovex.dcasst2.SNSList;
import com.brarovex.dcasst2.SNSShare;
import com.brarovex.dcasst2.common.ApplicationHelper;
import com.brarovex.dcasst2.common.CommonData;
import com.brarovex.dcasst2.common.CropView;
import com.main.Wifi.WiFi_Function.WiFi_Function;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import javax.imageio.ImageIO;

import standin.StandInCamera;

/** J18-J20: the phone files tab, one photo with rotate and crop, sharing. */
@RunWith(AppRunner.class)
public class LocalSDJobsTest {
	static final String CAMERA = "BenQ_GH680_00:11:22:33";
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	File dcim;

	@Before
	public void setUp() throws Exception {
		Phone.boot();
		Phone.wifi("HomeNet");
		oneNetworkState();
		dcim = new File(CommonData.LOCAL_DEFAULT_PATH + "DCIM");
		tearDown();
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

	@After
	public void tearDown() {
		clear(dcim);
		clear(new File(CommonData.IMAGE_THUMBNAIL_PATH));
	}

	private static void clear(File f) {
		File[] l = f.listFiles();
		if (l != null)
			for (File c : l) {
				clear(c);
				c.delete();
			}
	}

	private static File photo(File dir, String name, int w, int h, long time) throws Exception {
		dir.mkdirs();
		File f = new File(dir, name);
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", f);
		f.setLastModified(time);
		return f;
	}

	private static void until(BooleanSupplier c) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 20000; !c.getAsBoolean() && System.currentTimeMillis() < end;) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(10);
		}
		assertTrue(c.getAsBoolean());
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
		g.performItemClick(g.getChildAt(pos), pos, pos);
	}

	@SuppressWarnings("unchecked")
	private static String cell(GridView g, int pos, String key) {
		return ((HashMap<String, Object>) g.getAdapter().getItem(pos)).get(key).toString();
	}

	@Test
	public void foldersFilesThumbnailsSelectionAndBack() throws Exception {
		photo(dcim, "loose.jpg", 64, 48, 1_600_000_000_000L);
		File trip = new File(dcim, "Trip");
		photo(trip, "b.jpg", 60, 80, 1_600_000_200_000L);
		photo(trip, "a.jpg", 80, 60, 1_600_000_100_000L);
		photo(new File(trip, "cache"), "c.jpg", 10, 10, 1);
		MainActivity main = openPhoneFiles();
		LocalSDActivity local = page(main);
		GridView folders = local.findViewById(R.id.gv_folder_list), files = local.findViewById(R.id.gv_content_list);
		until(() -> folders.getAdapter() != null && folders.getChildCount() == 2);
		assertEquals("sdcard", cell(folders, 0, "file_name"));
		assertEquals("Trip", cell(folders, 1, "file_name"));
		assertEquals("type_v", cell(folders, 1, "img_type"));
		ImageView coverV = folders.getChildAt(1).findViewById(R.id.iv_folder_image_v);
		until(() -> coverV.getVisibility() == View.VISIBLE && new File(CommonData.IMAGE_THUMBNAIL_LOCAL + "b.jpg").exists());

		tap(folders, 1);
		until(() -> files.getVisibility() == View.VISIBLE && files.getChildCount() == 2);
		assertEquals("a.jpg", cell(files, 0, "file_name"));
		ImageView thumbA = files.getChildAt(0).findViewById(R.id.iv_image), thumbB = files.getChildAt(1).findViewById(R.id.iv_image);
		until(() -> shown(thumbA) != null && shown(thumbA).getWidth() == 80 && shown(thumbB) != null && shown(thumbB).getWidth() == 60);
		assertTrue(new File(CommonData.IMAGE_THUMBNAIL_LOCAL + "a.jpg").exists());

		View bar = main.findViewById(R.id.ll_file_button_group), share = main.findViewById(R.id.ib_share);
		assertEquals(View.GONE, bar.getVisibility());
		local.findViewById(R.id.btn_selection).performClick();
		assertEquals(View.VISIBLE, bar.getVisibility());
		assertFalse(share.isEnabled());
		tap(files, 1);
		assertTrue(share.isEnabled());
		tap(files, 1);
		assertFalse(share.isEnabled());

		back(main);
		assertEquals(View.GONE, bar.getVisibility());
		back(main);
		until(() -> folders.getVisibility() == View.VISIBLE && files.getVisibility() != View.VISIBLE);
		back(main);
		assertTrue(main.isFinishing());
		assertTrue(Phone.next() instanceof EntranceActivity);
	}

	private static Bitmap shown(ImageView v) {
		return v.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) v.getDrawable()).getBitmap() : null;
	}

	/** Opens the only folder, which holds n photos. */
	private static GridView openTrip(MainActivity main, int n) throws Exception {
		GridView folders = page(main).findViewById(R.id.gv_folder_list), files = page(main).findViewById(R.id.gv_content_list);
		shadowOf(Looper.getMainLooper()).idle();
		until(() -> folders.getAdapter().getCount() == 1 && folders.getChildCount() == 1);
		tap(folders, 0);
		until(() -> files.getVisibility() == View.VISIBLE && files.getAdapter().getCount() == n && files.getChildCount() == n);
		return files;
	}

	@Test
	public void onePhotoTurnedAndCroppedIsSavedAndShown() throws Exception {
		File trip = new File(dcim, "Trip"), a = photo(trip, "a.jpg", 80, 60, 1_600_000_100_000L);
		photo(trip, "b.jpg", 80, 60, 1_600_000_200_000L);
		MainActivity main = openPhoneFiles();
		tap(openTrip(main, 2), 0);
		singlePhotoActivity one = (singlePhotoActivity) Phone.next();
		assertEquals("a.jpg", ((TextView) one.findViewById(R.id.tv_title)).getText().toString());

		one.findViewById(R.id.btn_rotate).performClick();
		RotateActivity rotate = (RotateActivity) Phone.next();
		rotate.findViewById(R.id.btn_rotate_right).performClick();
		rotate.findViewById(R.id.ll_btn_done).performClick();
		until(rotate::isFinishing);
		assertEquals(Activity.RESULT_FIRST_USER, shadowOf(rotate).getResultCode());
		BufferedImage turned = ImageIO.read(a);
		assertEquals(60, turned.getWidth());
		assertEquals(80, turned.getHeight());
		shadowOf(one).receiveResult(rotate.getIntent(), shadowOf(rotate).getResultCode(), null);
		ImageView big = one.findViewById(R.id.gl_mygallery).findViewWithTag(0).findViewById(R.id.iv_show);
		until(() -> shown(big) != null && shown(big).getHeight() == 80);

		one.findViewById(R.id.btn_crop).performClick();
		CropActivity crop = (CropActivity) Phone.next();
		shadowOf(Looper.getMainLooper()).idle();
		CropView frame = crop.findViewById(R.id.iv_image);
		float x = frame.getWidth() / 2f;
		drag(frame, x, frame.getmCropTop(), x, (frame.getmCropTop() + frame.getmCropButtom()) / 2 + 10);
		int w = frame.getSavedWidth(), h = frame.getSavedHeight();
		assertTrue(w < 60 && h < 40);
		crop.findViewById(R.id.ll_btn_done).performClick();
		until(crop::isFinishing);
		assertEquals(1, shadowOf(crop).getResultCode());
		BufferedImage cut = ImageIO.read(a);
		assertEquals(w, cut.getWidth());
		assertEquals(h, cut.getHeight());
		shadowOf(one).receiveResult(crop.getIntent(), 1, null);

		one.findViewById(R.id.btn_back).performClick();
		assertTrue(one.isFinishing());
		shadowOf(main).receiveResult(one.getIntent(), shadowOf(one).getResultCode(), null);
		GridView files = openTrip(main, 2);
		assertEquals("a.jpg", cell(files, 1, "file_name"));
		ImageView thumb = files.getChildAt(1).findViewById(R.id.iv_image);
		until(() -> shown(thumb) != null && shown(thumb).getWidth() == w && shown(thumb).getHeight() == h);
	}

	/** Every activity gets the application's Wi-Fi and connectivity managers, one phone as on a device (SDK 35 makes them per context). */
	private static void oneNetworkState() {
		Application app = RuntimeEnvironment.getApplication();
		Object wm = app.getSystemService(Context.WIFI_SERVICE), cm = app.getSystemService(Context.CONNECTIVITY_SERVICE);
		app.registerActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks) Proxy.newProxyInstance(app.getClassLoader(),
				new Class<?>[] { Application.ActivityLifecycleCallbacks.class }, (p, m, a) -> {
					if (m.getName().equals("onActivityPreCreated")) {
						ShadowContextImpl c = Shadow.extract(((Activity) a[0]).getBaseContext());
						c.setSystemService(Context.WIFI_SERVICE, wm);
						c.setSystemService(Context.CONNECTIVITY_SERVICE, cm);
					}
					return null;
				}));
	}

	private static ConnectivityManager cm() {
		return (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	private static WifiManager wm() {
		return (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
	}

	/** The share app the phone has: a package named in sns_list whose activity takes image sends. */
	private static ComponentName install(String pkg, String activity) throws Exception {
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		PackageInfo p = new PackageInfo();
		p.packageName = pkg;
		p.applicationInfo = new ApplicationInfo();
		p.applicationInfo.packageName = pkg;
		p.applicationInfo.nonLocalizedLabel = "Box";
		shadowOf(pm).installPackage(p);
		ComponentName c = new ComponentName(pkg, activity);
		IntentFilter f = new IntentFilter(Intent.ACTION_SEND);
		f.addAction(Intent.ACTION_SEND_MULTIPLE);
		f.addCategory(Intent.CATEGORY_DEFAULT);
		f.addDataType("image/*");
		shadowOf(pm).addActivityIfNotPresent(c);
		shadowOf(pm).addIntentFilterForActivity(c, f);
		return c;
	}

	/** Selects the given cells of the file grid in select mode and taps the share button. */
	private static SNSList share(MainActivity main, GridView files, int... cells) {
		page(main).findViewById(R.id.btn_selection).performClick();
		for (int c : cells)
			tap(files, c);
		main.findViewById(R.id.ib_share).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return (SNSList) ShadowDialog.getLatestDialog();
	}

	/** Picks the first app of the share list; SNSShare starts. */
	private static SNSShare pick(SNSList list) {
		GridView apps = list.findViewById(R.id.sns_list);
		assertEquals(1, apps.getAdapter().getCount());
		apps.performItemClick(apps.getAdapter().getView(0, null, apps), 0, 0);
		assertFalse(list.isShowing());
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
		f.SetDscPort(15740);
		byte[] guid = new byte[16];
		Arrays.fill(guid, (byte) 0x97);
		f.SetAndroidGuId(guid);
		f.SetAndroidName("phone");
		f.WiFi_SetHandler(new Handler(Looper.getMainLooper()), 1001, 1002, 1003, 1004, 1005, 1006, 1007, 1008);
		f.WiFi_SetTimeout(10000);
		f.WiFi_AP_Init();
		until(() -> f.WiFi_AP_Connect_CheckStatus() != 0);
		assertEquals(1, f.WiFi_AP_Connect_CheckStatus());
		f.WiFi_PTPIP_Init();
		until(() -> f.WiFi_PTPIP_Connect_CheckStatus() != 0);
		assertEquals(1, f.WiFi_PTPIP_Connect_CheckStatus());
		f.WiFi_SetTimeout(0);
		((ApplicationHelper) RuntimeEnvironment.getApplication()).setWiFi_Function(f);
		return f;
	}

	@Test
	public void onePhotoSharedOverAnOutsideWifiAfterTheCameraSessionEnds() throws Exception {
		File trip = new File(dcim, "Trip"), a = photo(trip, "a.jpg", 80, 60, 1_600_000_100_000L);
		photo(trip, "b.jpg", 80, 60, 1_600_000_200_000L);
		ComponentName box = install("com.dropbox.android", "com.dropbox.android.activity.DropboxSendTo");
		install("org.example.notes", "org.example.notes.SendTo");
		WifiConfiguration cafe = new WifiConfiguration();
		cafe.SSID = "\"CafeNet\"";
		int cafeId = wm().addNetwork(cafe);
		shadowOf(wm()).setScanResults(Arrays.asList(ShadowScanResult.newInstance(CAMERA, "00:11:22:33:44:55", "", -40, 2412),
				ShadowScanResult.newInstance("CafeNet", "00:11:22:33:44:66", "[WPA2-PSK]", -60, 2412)));
		Phone.wifi(CAMERA);
		StandInCamera cam = new StandInCamera(tmp.newFolder("cam"), "127.0.0.1");
		cam.start();
		try {
			WiFi_Function s = session();
			MainActivity main = openPhoneFiles();
			SNSShare sns = pick(share(main, openTrip(main, 2), 0));
			assertEquals(View.GONE, main.findViewById(R.id.ll_file_button_group).getVisibility());
			choose(sns, 0);
			assertEquals(1, ((ListView) sns.findViewById(R.id.lv_wifi_list)).getAdapter().getCount());
			choose(sns, 0);
			assertEquals(cafeId, (int) shadowOf(wm()).getLastEnabledNetwork().first);
			Phone.wifi("CafeNet");
			until(sns::isFinishing);
			assertNull(((ApplicationHelper) RuntimeEnvironment.getApplication()).getGlobalWiFi_Function());
			assertEquals(1, s.WiFi_PTPIP_Leave_CheckStatus());
			Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			assertEquals(Intent.ACTION_SEND, sent.getAction());
			assertEquals(box, sent.getComponent());
			assertEquals(Uri.fromFile(a), sent.getParcelableExtra(Intent.EXTRA_STREAM));
		} finally {
			cam.stop();
		}
	}

	@Test
	public void severalPhotosSharedOverMobileDataLeavingTheCamera() throws Exception {
		File trip = new File(dcim, "Trip"), a = photo(trip, "a.jpg", 80, 60, 1_600_000_100_000L), b = photo(trip, "b.jpg", 80, 60, 1_600_000_200_000L);
		ComponentName box = install("com.dropbox.android", "com.dropbox.android.activity.DropboxSendTo");
		Phone.wifi(CAMERA);
		StandInCamera cam = new StandInCamera(tmp.newFolder("cam"), "127.0.0.1");
		cam.start();
		try {
			WiFi_Function s = session();
			MainActivity main = openPhoneFiles();
			SNSShare sns = pick(share(main, openTrip(main, 2), 0, 1));
			choose(sns, 1);
			ShadowDialog.getLatestDialog().findViewById(R.id.btn_left).performClick();
			until(() -> !wm().isWifiEnabled());
			assertEquals(1, s.WiFi_PTPIP_Leave_CheckStatus());
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
			RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
			until(sns::isFinishing);
			Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			assertEquals(Intent.ACTION_SEND_MULTIPLE, sent.getAction());
			assertEquals(box, sent.getComponent());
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
		assertEquals(main.getString(R.string.text_no_available_share_app), ShadowToast.getTextOfLatestToast());

		install("com.dropbox.android", "com.dropbox.android.activity.DropboxSendTo");
		shadowOf(cm()).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
		shadowOf(wm()).setScanResults(Arrays.asList());
		main.findViewById(R.id.ib_share).performClick();
		SNSShare sns = pick((SNSList) ShadowDialog.getLatestDialog());
		choose(sns, 0);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(Phone.screen(sns), Phone.screen(sns).contains(CommonData.IMAGE_DOWNLOAD_PATH + "DCIM/"));
		sns.findViewById(R.id.btn_goto_show_download_pics).performClick();
		assertTrue(sns.isFinishing());
		assertEquals(5, main.getSharedPreferences("no_3g", Context.MODE_PRIVATE).getInt("no_3g_goto", -1));
	}

	/** A finger on the crop frame from (x, y) to (toX, toY). */
	private static void drag(CropView v, float x, float y, float toX, float toY) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, toX, toY, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, toX, toY, 0));
	}

	// Faults in the rules the jobs rest on.

	@SuppressWarnings("unchecked")
	private static ArrayList<HashMap<String, Object>> listed(Function<Handler, Runnable> task) {
		ArrayList<Object> got = new ArrayList<>();
		task.apply(new Handler(Looper.getMainLooper(), m -> got.add(m.obj))).run();
		shadowOf(Looper.getMainLooper()).idle();
		return (ArrayList<HashMap<String, Object>>) got.get(0);
	}

	@Test
	public void foldersAreFoundAtAnyDepthAndFilesSortByDateAlsoBefore2001() throws Exception {
		photo(new File(dcim, "Trip/Day1"), "x.jpg", 8, 8, 1_600_000_000_000L);
		photo(new File(dcim, ".thumbs"), "h.jpg", 8, 8, 1_600_000_000_000L);
		File old = new File(dcim, "Old");
		photo(old, "2020.jpg", 8, 8, 1_600_000_000_000L);
		photo(old, "1999.jpg", 8, 8, 915_148_800_000L);
		ArrayList<String> names = new ArrayList<>();
		for (HashMap<String, Object> f : listed(h -> new GetLocalSDFolder(h, dcim.getPath())))
			names.add(f.get("file_name") + ":" + f.get("file_count"));
		Collections.sort(names);
		assertEquals(Arrays.asList("Day1:1", "Old:2"), names);
		ArrayList<HashMap<String, Object>> files = listed(h -> new GetLocalSDFile(h, old.getPath(), RuntimeEnvironment.getApplication()));
		assertEquals("1999.jpg", files.get(0).get("file_name"));
	}

	@Test
	public void aPortraitPhotoCroppedToItsFullWidthIsSavedCropped() throws Exception {
		File p = photo(dcim, "p.jpg", 720, 1280, 1_600_000_000_000L);
		CropActivity crop = Robolectric.buildActivity(CropActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), CropActivity.class).putExtra("file_path", p.getPath())).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		CropView frame = crop.findViewById(R.id.iv_image);
		float mid = (frame.getmCropTop() + frame.getmCropButtom()) / 2, x = frame.getWidth() / 2f;
		drag(frame, frame.getmCropLeft(), mid, -100, mid);
		drag(frame, frame.getmCropRight(), mid, 5000, mid);
		drag(frame, x, frame.getmCropTop(), x, mid);
		int w = frame.getSavedWidth(), h = frame.getSavedHeight();
		crop.findViewById(R.id.ll_btn_done).performClick();
		until(crop::isFinishing);
		BufferedImage cut = ImageIO.read(p);
		assertEquals(w + "x" + h, cut.getWidth() + "x" + cut.getHeight());
	}

	@Test
	public void aPhoneWithoutMobileDataFindingNoAccessPointShowsTheNoInternetPage() {
		shadowOf(cm()).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		SNSShare sns = Robolectric.buildActivity(SNSShare.class, new Intent(RuntimeEnvironment.getApplication(), SNSShare.class)).setup().get();
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(sns.findViewById(R.id.btn_goto_show_download_pics));
	}

	private static void back(MainActivity main) {
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
