package com.brarovex.dcasst2.WiFiSD;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.brarovex.dcasst2.AppRunner;
import com.brarovex.dcasst2.MainActivity;
import com.brarovex.dcasst2.Phone;
import com.brarovex.dcasst2.R;
import com.brarovex.dcasst2.SNSList;
import com.brarovex.dcasst2.SNSShare;
import com.brarovex.dcasst2.common.CommonData;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import standin.StandInCamera;

/** J14-J17 on a Wi-Fi SD card: the stand-in card's HTTP on loopback, the phone on its SSID. */
@RunWith(AppRunner.class)
public class SdCardJobsTest {
	private static final String SHARE_APP = "com.facebook.katana";
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private File folder;
	private StandInCamera card;
	private MainActivity main;
	private WiFiSDActivity sd;

	@Before
	public void setUp() throws Exception {
		Phone.boot();
		folder = tmp.newFolder("card");
		File sub = new File(folder, "100TEST");
		sub.mkdirs();
		card = new StandInCamera(folder, "127.0.0.1");
		card.start();
		Files.copy(new File(folder, "IMG_0001.JPG").toPath(), new File(sub, "SUB_0001.JPG").toPath());
		Files.write(new File(folder, "notes.txt").toPath(), "not a photo".getBytes());
		File[] cached = new File(CommonData.IMAGE_THUMBNAIL_PATH).listFiles(File::isFile);
		for (int k = 0; cached != null && k < cached.length; k++)
			cached[k].delete();
		Phone.wifi("flashair_test");
		sameWifiInEveryActivity();
	}

	/** Robolectric gives each activity its own WifiManager; the phone has one Wi-Fi, the application's. */
	private static void sameWifiInEveryActivity() {
		Application app = RuntimeEnvironment.getApplication();
		Object wifi = app.getSystemService(Context.WIFI_SERVICE);
		app.registerActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks) Proxy.newProxyInstance(app.getClassLoader(),
				new Class<?>[] { Application.ActivityLifecycleCallbacks.class }, (p, m, a) -> {
					if (m.getName().equals("onActivityPreCreated"))
						((ShadowContextImpl) Shadow.extract(((Activity) a[0]).getBaseContext())).setSystemService(Context.WIFI_SERVICE, wifi);
					return null;
				}));
	}

	@After
	public void tearDown() {
		card.stop();
	}

	@Test
	public void browsesFoldersAndFilesWithThumbnailsAndOpensAFolder() throws Exception {
		GridView grid = openCard(4);
		assertEquals("100TEST", ((TextView) cell(grid, 0).findViewById(R.id.tv_folder_name)).getText().toString());
		waitFor(() -> thumbs().contains("IMG_0001.JPG") && thumbs().contains("IMG_0003.JPG"));
		assertEquals(View.INVISIBLE, sd.btnBack.getVisibility());

		grid.performItemClick(cell(grid, 0), 0, 0);
		waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1);
		assertEquals(View.VISIBLE, sd.btnBack.getVisibility());
		waitFor(() -> thumbs().contains("SUB_0001.JPG"));

		sd.btnBack.performClick();
		waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 4);
		assertEquals(View.INVISIBLE, sd.btnBack.getVisibility());
	}

	@Test
	public void downloadsTheSelectedWithCancelRetryAndView() throws Exception {
		GridView grid = openCard(4);
		sd.btnSelection.performClick();
		for (int p = 1; p <= 3; p++)
			grid.performItemClick(cell(grid, p), p, p);
		assertTrue(main.findViewById(R.id.ib_download).isShown() && main.findViewById(R.id.ib_download).isEnabled());
		File second = new File(folder, "IMG_0002.JPG");
		byte[] kept = Files.readAllBytes(second.toPath());
		second.delete();
		main.findViewById(R.id.ib_download).performClick();
		DownloadActivity dl = (DownloadActivity) Phone.next();
		row(dl, 2).findViewById(R.id.btn_cancel).performClick();
		waitFor(() -> dl.dataList.size() == 2 && status(dl, 0) == 2 && status(dl, 1) == 3);
		assertEquals(View.VISIBLE, row(dl, 1).findViewById(R.id.btn_retry).getVisibility());
		assertFalse(new File(CommonData.IMAGE_DOWNLOAD_PATH + "DCIM", name(dl, 1)).exists());

		Files.write(second.toPath(), kept);
		row(dl, 1).findViewById(R.id.btn_retry).performClick();
		waitFor(() -> status(dl, 1) == 2);
		assertSaved(dl.dataList.get(0), "IMG_0001.JPG");
		assertSaved(dl.dataList.get(1), "IMG_0002.JPG");
		assertEquals(100, dl.dataList.get(1).get("progress"));

		row(dl, 0).findViewById(R.id.btn_view_photo).performClick();
		waitFor(() -> dl.ivPageViewPic.getDrawable() != null);
		assertEquals(name(dl, 0), dl.tvPageViewTitle.getText().toString());
	}

	@Test
	public void opensOnePhotoDownloadsItsOriginalSavesAndShares() throws Exception {
		installShareApp();
		GridView grid = openCard(4);
		grid.performItemClick(cell(grid, 2), 2, 2);
		SingleCameraSDActivity one = (SingleCameraSDActivity) Phone.next();
		waitFor(() -> one.ibtnSaveToPhone.isEnabled());
		String name = one.wifiFileList.get(1).get("file_name").toString();
		assertTrue(name.endsWith("IMG_0002.JPG"));
		assertArrayEquals(Files.readAllBytes(new File(folder, "IMG_0002.JPG").toPath()), Files.readAllBytes(new File(one.TempPath + name).toPath()));

		one.ibtnSaveToPhone.performClick();
		assertArrayEquals(Files.readAllBytes(new File(one.TempPath + name).toPath()), Files.readAllBytes(new File(one.SavePath + name).toPath()));
		ShadowDialog.getLatestDialog().dismiss();

		one.ibtnShare.performClick();
		pickShareApp();
		Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(SNSShare.class.getName(), share.getComponent().getClassName());
		assertEquals(one.SavePath + name, share.getStringExtra("path"));
		assertEquals(SHARE_APP, share.getStringExtra("SNSType"));
	}

	@Test
	public void sharesTheSelectedThroughDownloadAndTheShareApp() throws Exception {
		installShareApp();
		GridView grid = openCard(4);
		sd.btnSelection.performClick();
		grid.performItemClick(cell(grid, 1), 1, 1);
		grid.performItemClick(cell(grid, 3), 3, 3);
		assertTrue(main.findViewById(R.id.ib_share).isShown() && main.findViewById(R.id.ib_share).isEnabled());
		main.findViewById(R.id.ib_share).performClick();
		pickShareApp();
		DownloadActivity dl = (DownloadActivity) Phone.next();
		waitFor(() -> dl.btnShare.getVisibility() == View.VISIBLE);
		assertSaved(dl.dataList.get(0), "IMG_0001.JPG");
		assertSaved(dl.dataList.get(1), "IMG_0003.JPG");

		SNSShare share = (SNSShare) Phone.next();
		ListView ways = share.findViewById(R.id.lv_wifi_list);
		ways.performItemClick(ways.getAdapter().getView(0, null, ways), 0, 0);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		Intent[] sent = new Intent[1];
		waitFor(() -> (sent[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, sent[0].getAction());
		assertEquals(SHARE_APP, sent[0].getComponent().getPackageName());
		ArrayList<Uri> photos = sent[0].getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(2, photos.size());
		assertTrue(photos.get(1).getPath().endsWith("IMG_0003.JPG"));
		waitFor(share::isFinishing);
	}

	@Test
	public void cardListPutsFoldersFirstDropsOtherFilesAndReadsFatDates() throws Exception {
		new File(folder, "ZZZ").mkdir();
		Files.write(new File(folder, "CLIP0001.MOV").toPath(), new byte[100]);
		Calendar taken = Calendar.getInstance();
		taken.set(2015, Calendar.JUNE, 15, 13, 45, 31);
		new File(folder, "IMG_0002.JPG").setLastModified(taken.getTimeInMillis());
		openCard(5);
		ArrayList<HashMap<String, Object>> list = ReflectionHelpers.getField(sd, "fileList");
		assertEquals("100TEST ZZZ", list.get(0).get("file_name") + " " + list.get(1).get("file_name"));
		assertEquals("folder folder file file file", list.stream().map(e -> e.get("file_type").toString()).collect(Collectors.joining(" ")));
		assertEquals("http://127.0.0.1/DCIM/IMG_0002.JPG?size=" + new File(folder, "IMG_0002.JPG").length(), list.get(3).get("img_url"));
		taken.set(Calendar.SECOND, 30);
		taken.set(Calendar.MILLISECOND, 0);
		long late = (Long) list.get(3).get("file_date") - taken.getTimeInMillis();
		assertTrue("FAT date off by " + late + " ms", late >= 0 && late < 1000);
	}

	@Test
	public void progressReachesTheEndForAPhotoOver21MB() throws Exception {
		File big = new File(folder, "BIG_0001.JPG");
		Files.copy(new File(folder, "IMG_0001.JPG").toPath(), big.toPath());
		try (RandomAccessFile f = new RandomAccessFile(big, "rw")) {
			f.setLength(24 << 20);
		}
		GridView grid = openCard(5);
		sd.btnSelection.performClick();
		grid.performItemClick(cell(grid, 1), 1, 1);
		main.findViewById(R.id.ib_download).performClick();
		Intent asked = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
		DownloadActivity dl = (DownloadActivity) Phone.next();
		waitFor(() -> status(dl, 0) == 2);
		assertEquals(100, dl.dataList.get(0).get("progress"));

		dl.btnBack.performClick();
		waitFor(dl::isFinishing);
		shadowOf(main).receiveResult(asked, Activity.RESULT_OK, null);
		waitFor(() -> sd.gvContentList.getAdapter() != null && sd.gvContentList.getChildCount() == 5);
		sd.gvContentList.performItemClick(cell(sd.gvContentList, 1), 1, 1);
		SingleCameraSDActivity one = (SingleCameraSDActivity) Phone.next();
		waitFor(() -> one.ibtnSaveToPhone.isEnabled());
		assertEquals(100, one.pbDownloadBar.getProgress());
	}

	@Test
	public void unreachableCardGivesAnEmptyListAndFreesTheTabs() throws Exception {
		card.stop();
		openCard(0);
		waitFor(() -> main.findViewById(R.id.ib_camera).isEnabled());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(View.VISIBLE, sd.btnSelection.getVisibility());
	}

	/** MainActivity on its camera-files page, as the start menu opens it; waits for the card's list. */
	private GridView openCard(int entries) throws Exception {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("select_page", MainActivity.pageWiFiSD);
		main = Robolectric.buildActivity(MainActivity.class, i).setup().get();
		sd = (WiFiSDActivity) main.getLocalActivityManager().getCurrentActivity();
		waitFor(() -> sd.gvContentList.getAdapter() != null && sd.gvContentList.getAdapter().getCount() == entries && sd.gvContentList.getChildCount() == entries);
		return sd.gvContentList;
	}

	/** An app that takes shared JPEGs, as the share list knows it. */
	private static void installShareApp() {
		PackageInfo pi = new PackageInfo();
		pi.packageName = SHARE_APP;
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = SHARE_APP;
		pi.applicationInfo.nonLocalizedLabel = "Share app";
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		pm.installPackage(pi);
		for (String action : new String[] { Intent.ACTION_SEND, Intent.ACTION_SEND_MULTIPLE }) {
			ResolveInfo ri = new ResolveInfo();
			ri.activityInfo = new ActivityInfo();
			ri.activityInfo.name = SHARE_APP + ".ShareActivity";
			ri.activityInfo.packageName = SHARE_APP;
			ri.activityInfo.applicationInfo = pi.applicationInfo;
			pm.addResolveInfoForIntent(new Intent(action).setType("image/jpeg"), ri);
		}
	}

	private static void pickShareApp() {
		SNSList list = (SNSList) ShadowDialog.getLatestDialog();
		GridView apps = list.findViewById(R.id.sns_list);
		assertEquals(1, apps.getAdapter().getCount());
		apps.performItemClick(apps.getAdapter().getView(0, null, apps), 0, 0);
		assertFalse(list.isShowing());
	}

	private static View row(DownloadActivity dl, int index) {
		return dl.gvDownloadList.findViewWithTag(index);
	}

	private static int status(DownloadActivity dl, int index) {
		return (Integer) dl.dataList.get(index).get("status");
	}

	private static String name(DownloadActivity dl, int index) {
		return dl.dataList.get(index).get("file_name").toString();
	}

	/** The downloaded copy of a listed entry holds the card file's bytes. */
	private void assertSaved(HashMap<String, Object> entry, String cardName) throws Exception {
		String name = entry.get("file_name").toString();
		assertTrue(name.endsWith(cardName));
		assertArrayEquals(Files.readAllBytes(new File(folder, cardName).toPath()), Files.readAllBytes(new File(CommonData.IMAGE_DOWNLOAD_PATH + "DCIM", name).toPath()));
	}

	private static View cell(GridView grid, int position) {
		return grid.getChildAt(position - grid.getFirstVisiblePosition());
	}

	/** Names of the cached thumbnails, each a time stamp then the card's file name. */
	private static String thumbs() {
		String[] names = new File(CommonData.IMAGE_THUMBNAIL_PATH).list();
		return names == null ? "" : String.join(",", names);
	}

	private static void waitFor(BooleanSupplier ok) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 20000; !ok.getAsBoolean(); Thread.sleep(20)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}
}
