package com.brarovex.dcasst2.WiFiSD;

import static com.brarovex.dcasst2.Camera.Gh680CameraJobsTest.app;
import static com.brarovex.dcasst2.Camera.Gh680CameraJobsTest.endPhoneSession;
import static com.brarovex.dcasst2.Phone.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;

import com.brarovex.dcasst2.AppRunner;
import com.brarovex.dcasst2.MainActivity;
import com.brarovex.dcasst2.Phone;
import com.brarovex.dcasst2.R;
import com.brarovex.dcasst2.SNSList;
import com.brarovex.dcasst2.SNSShare;
import com.brarovex.dcasst2.common.CommonData;
import com.brarovex.dcasst2.thread.ThreadPoolManager;
import com.brarovex.dcasst2.Camera.Gh680CameraJobsTest;
import com.brarovex.dcasst2.Camera.Gh680RulesTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

import standin.StandInCamera;

/** The camera files tab with a GH680 camera (the stand-in camera on loopback). */
@RunWith(AppRunner.class)
public class Gh680FilesJobsTest {
	/**
	 * Package of the single share app that the sharing tests install; SdCardJobsTest reuses it
	 * together with pickShareApp.
	 */
	public static final String SHARE_APP = "com.facebook.katana";
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	StandInCamera cam;
	/**
	 * main and sd are set by browse(), so tests read them only after calling it.
	 */
	MainActivity main;
	WiFiSDActivity sd;

	@Before
	public void setUp() throws Exception {
		cam = Gh680CameraJobsTest.boot(tmp);
		cam.start();
		Phone.wifi(Gh680CameraJobsTest.SSID);
	}

	@After
	public void tearDown() throws InterruptedException {
		// Waits until the pool has no running and no queued job before the session ends and the
		// camera stops, so the next test starts with an idle pool.
		waitFor("thumbnail jobs", () -> ThreadPoolManager.getThreadPool().getActiveCount() == 0 && ThreadPoolManager.getThreadPool().getQueue().isEmpty());
		endPhoneSession(app().getGlobalWiFi_Function());
		cam.stop();
	}

	/** The camera files page, once the camera allowed the phone and the grid shows its photos' thumbnails. */
	GridView browse() throws InterruptedException {
		main = Gh680CameraJobsTest.open(MainActivity.pageWiFiSD);
		sd = (WiFiSDActivity) main.getLocalActivityManager().getCurrentActivity();
		GridView grid = sd.gvContentList;
		// Both counts must reach three: the adapter has to know the photos and the grid has to
		// have laid them out before cells can be clicked.
		waitFor("grid", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 3 && grid.getChildCount() == 3);
		waitFor("thumbnails", () -> thumbnailsShown(grid));
		return grid;
	}

	static boolean thumbnailsShown(GridView grid) {
		for (int p = 0; p < grid.getChildCount(); p++) {
			android.graphics.Bitmap b = Phone.shown(grid.getChildAt(p).findViewById(R.id.iv_image));
			// A cell counts only when its image view shows a bitmap 160 pixels wide; a null bitmap
			// or any other width keeps the wait going.
			if (b == null || b.getWidth() != 160)
				return false;
		}
		// Checked again here so that an empty grid, whose loop runs zero times, does not pass.
		return grid.getChildCount() == 3;
	}

	static View cell(GridView grid, int position) {
		// Children are indexed from the first visible position: position 2 with first visible 0 is
		// child 2, and with first visible 1 it would be child 1.
		return grid.getChildAt(position - grid.getFirstVisiblePosition());
	}

	static byte[] photo(StandInCamera cam, int i) throws Exception {
		return Files.readAllBytes(cam.photos().get(i).toPath());
	}

	static byte[] saved(HashMap<String, Object> entry) throws Exception {
		// Downloads are looked for under IMAGE_DOWNLOAD_PATH plus DCIM, named by the entry's
		// ori_file_name.
		return Files.readAllBytes(new File(CommonData.IMAGE_DOWNLOAD_PATH + "DCIM", entry.get("ori_file_name").toString()).toPath());
	}

	@Test
	public void browseConnectsAndShowsThePhotosWithThumbnails() throws Exception {
		browse();
		assertTrue(app().getGlobalWiFi_Function() != null);
		// Each of the three photos leaves one cached file whose name starts with thumb_0_.
		assertEquals(3, new File(CommonData.IMAGE_THUMBNAIL_PATH).list((d, n) -> n.startsWith("thumb_0_")).length);
	}

	@Test
	public void selectedPhotosAreDownloadedOneByOne() throws Exception {
		// a photo of many chunks, so the phone sees its transfer under way
		Files.write(cam.photos().get(2).toPath(), Gh680RulesTest.jpegOf(16 * 131072));
		GridView grid = browse();
		sd.btnSelection.performClick();
		// In selection mode, clicks on cells 0 and 2 mark them instead of opening a photo.
		grid.performItemClick(cell(grid, 0), 0, 0);
		grid.performItemClick(cell(grid, 2), 2, 2);
		main.findViewById(R.id.ib_download).performClick();
		DownloadActivity dl = (DownloadActivity) Phone.next();
		assertEquals(2, dl.dataList.size());
		waitFor("downloads", () -> (Integer) dl.dataList.get(0).get("status") == 2 && (Integer) dl.dataList.get(1).get("status") == 2);
		// dataList keeps the order of selection, so entry 1 holds photo index 2.
		assertArrayEquals(photo(cam, 0), saved(dl.dataList.get(0)));
		assertArrayEquals(photo(cam, 2), saved(dl.dataList.get(1)));
		// Progress above zero on the large photo shows that its transfer was tracked along the
		// way.
		assertTrue((Integer) dl.dataList.get(1).get("progress") > 0);
	}

	@Test
	public void onePhotoOpensDownloadsItsOriginalAndSaves() throws Exception {
		GridView grid = browse();
		grid.performItemClick(cell(grid, 1), 1, 1);
		SingleCameraSDActivity one = (SingleCameraSDActivity) Phone.next();
		// Save-to-phone becoming enabled is the signal used here that the original has reached
		// TempPath.
		waitFor("original", () -> one.ibtnSaveToPhone.isEnabled());
		String name = one.cameraFileList.get(1).get("ori_file_name").toString();
		// Entry 1 of the single-photo list is the camera's second photo, whose name starts with
		// IMG_0002.
		assertTrue(name, name.startsWith("IMG_0002"));
		assertArrayEquals(photo(cam, 1), Files.readAllBytes(new File(one.TempPath + name).toPath()));
		one.ibtnSaveToPhone.performClick();
		assertArrayEquals(photo(cam, 1), Files.readAllBytes(new File(one.SavePath + name).toPath()));
		// Saving copies the temp file to SavePath and leaves a dialog showing.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void sharingDownloadsTheSelectedThenHandsThemToTheShareApp() throws Exception {
		// With exactly one app installed, the share list has the single entry that pickShareApp
		// requires.
		Phone.install(SHARE_APP, SHARE_APP + ".ShareActivity");
		GridView grid = browse();
		sd.btnSelection.performClick();
		grid.performItemClick(cell(grid, 1), 1, 1);
		main.findViewById(R.id.ib_share).performClick();
		pickShareApp();
		DownloadActivity dl = (DownloadActivity) Phone.next();
		waitFor("downloaded for sharing", () -> (Integer) dl.dataList.get(0).get("status") == 2);
		assertArrayEquals(photo(cam, 1), saved(dl.dataList.get(0)));
		Intent[] share = new Intent[1];
		// getNextStartedActivity removes the intent it returns, so the one-element array keeps the
		// polled intent for the asserts after the wait.
		waitFor("share page", () -> (share[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		assertEquals(SNSShare.class.getName(), share[0].getComponent().getClassName());
		assertEquals(SHARE_APP, share[0].getStringExtra("SNSType"));
	}

	/** Picks the only app of the share list the app shows. */
	public static void pickShareApp() {
		// The share list is expected to be the latest dialog; its grid must hold exactly one app,
		// and clicking that app must close the list.
		SNSList list = (SNSList) ShadowDialog.getLatestDialog();
		GridView apps = list.findViewById(R.id.sns_list);
		assertEquals(1, apps.getAdapter().getCount());
		apps.performItemClick(apps.getAdapter().getView(0, null, apps), 0, 0);
		assertFalse(list.isShowing());
	}
}
