/*
 * Exercises the camera files tab against a StandInCamera holding three photos, with the phone on
 * the G2F SSID. Setup and teardown reuse G2fCameraJobsTest's store reset and end(). openFiles()
 * waits until the grid has laid out all three items, so tap() can click real child views. Tests
 * then check thumbnails, downloads, single-photo saving and sharing by comparing saved bytes with
 * the camera's files.
 */
package com.brarovex.dcasst2.g2f;

import static com.brarovex.dcasst2.Phone.waitFor;
import static com.brarovex.dcasst2.WiFiSD.Gh680FilesJobsTest.SHARE_APP;
import static com.brarovex.dcasst2.WiFiSD.Gh680FilesJobsTest.pickShareApp;
import static com.brarovex.dcasst2.g2f.G2fCameraJobsTest.nextStarted;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;

import com.brarovex.dcasst2.AppRunner;
import com.brarovex.dcasst2.MainActivity;
import com.brarovex.dcasst2.Phone;
import com.brarovex.dcasst2.R;
import com.brarovex.dcasst2.Camera.Gh680CameraJobsTest;
import com.brarovex.dcasst2.SNSShare;
import com.brarovex.dcasst2.WiFiSD.DownloadActivity;
import com.brarovex.dcasst2.WiFiSD.SingleCameraSDActivity;
import com.brarovex.dcasst2.WiFiSD.WiFiSDActivity;
import com.brarovex.dcasst2.common.CommonData;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import standin.StandInCamera;

/** The camera files tab with a G2F camera: the stand-in camera on loopback, the phone on its SSID. */
@RunWith(AppRunner.class)
public class G2fFilesJobsTest {
	/**
	 * This is the same folder the camera tab tests use, so the saved() helper applies to both
	 * tabs.
	 */
	static final File SAVED = G2fCameraJobsTest.SAVED;
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	StandInCamera cam;
	File folder;
	/**
	 * Set by openFiles(). Downloads and shares are started from its toolbar buttons.
	 */
	MainActivity main;

	@Before
	public void setUp() throws Exception {
		Phone.boot();
		G2fCameraJobsTest.freshStore();
		folder = tmp.newFolder("cam");
		cam = new StandInCamera(folder, "127.0.0.1");
		cam.start();
	}

	@After
	public void tearDown() throws Exception {
		G2fCameraJobsTest.end(cam);
	}

	/** The camera files tab on the camera's Wi-Fi, waited for until its grid shows the camera's photos. */
	GridView openFiles() throws Exception {
		Phone.wifi(G2fCameraJobsTest.SSID);
		main = Gh680CameraJobsTest.open(MainActivity.pageWiFiSD);
		WiFiSDActivity sd = (WiFiSDActivity) main.getLocalActivityManager().getCurrentActivity();
		// Both the adapter count and the child count must be 3, because tap() clicks getChildAt,
		// which is null until the grid lays the items out.
		waitFor("grid", () -> {
			GridView g = sd.findViewById(R.id.gv_content_list);
			return g != null && g.getAdapter() != null && g.getAdapter().getCount() == 3 && g.getChildCount() == 3;
		});
		return sd.findViewById(R.id.gv_content_list);
	}

	static void tap(GridView grid, int position) {
		// The position is also passed as the row id.
		grid.performItemClick(grid.getChildAt(position), position, position);
	}

	byte[] photo(int n) throws Exception {
		// For example, n = 2 reads IMG_0002.JPG from the camera folder.
		return Files.readAllBytes(new File(folder, String.format("IMG_%04d.JPG", n)).toPath());
	}

	static byte[] saved(String prefix) throws Exception {
		File[] f = SAVED.listFiles((d, n) -> n.startsWith(prefix));
		// The prefix is the failure message. A missing match fails, and so does more than one
		// match.
		assertEquals(prefix, 1, f.length);
		return Files.readAllBytes(f[0].toPath());
	}

	@Test
	public void browsesTheCameraPhotosWithThumbnails() throws Exception {
		GridView grid = openFiles();
		waitFor("thumbnails", () -> {
			for (int i = 0; i < 3; i++) {
				Bitmap b = Phone.shown(grid.getChildAt(i).findViewById(R.id.iv_image));
				// Each of the three thumbnails must be present and 160 pixels wide.
				if (b == null || b.getWidth() != 160)
					return false;
			}
			return true;
		});
		// Each thumbnail is also cached on disk under getThumbnailName(0, i).
		for (int i = 0; i < 3; i++)
			assertTrue(new File(CommonData.IMAGE_THUMBNAIL_PATH + CommonData.getThumbnailName(0, i)).length() > 0);
	}

	@Test
	public void downloadsTheSelectedOriginalsAndViewsOne() throws Exception {
		GridView grid = openFiles();
		// Selection mode is turned on first, so the taps select items; without it, a tap opens the
		// photo.
		main.getLocalActivityManager().getCurrentActivity().findViewById(R.id.btn_selection).performClick();
		// Positions 0 and 2 are IMG_0001 and IMG_0003.
		tap(grid, 0);
		tap(grid, 2);
		main.findViewById(R.id.ib_download).performClick();
		DownloadActivity dl = (DownloadActivity) Phone.next();
		// Done when two IMG_ files are saved and the view button in the row tagged 1 is shown.
		waitFor("downloaded", () -> SAVED.list((d, n) -> n.startsWith("IMG_")).length == 2
				&& dl.findViewById(R.id.gv_downlaod_list).findViewWithTag(1).findViewById(R.id.btn_view_photo).getVisibility() == View.VISIBLE);
		assertArrayEquals(photo(1), saved("IMG_0001"));
		assertArrayEquals(photo(3), saved("IMG_0003"));
		dl.findViewById(R.id.gv_downlaod_list).findViewWithTag(0).findViewById(R.id.btn_view_photo).performClick();
		waitFor("photo view", () -> Phone.shown((ImageView) dl.findViewById(R.id.iv_page_view_pic)) != null);
	}

	@Test
	public void opensOnePhotoSavesItsOriginalAndSharesIt() throws Exception {
		Phone.install(SHARE_APP, SHARE_APP + ".ShareActivity");
		GridView grid = openFiles();
		// A tap outside selection mode opens position 1, IMG_0002, in its own screen.
		tap(grid, 1);
		SingleCameraSDActivity one = (SingleCameraSDActivity) Phone.next();
		View save = one.findViewById(R.id.ibtn_save_to_phone);
		// The save button turns enabled once the original has loaded.
		waitFor("original", () -> save.isEnabled());
		one.findViewById(R.id.ibtn_save_to_phone).performClick();
		assertArrayEquals(photo(2), saved("IMG_0002"));
		ShadowDialog.getLatestDialog().dismiss();

		((Gallery) one.findViewById(R.id.gl_mygallery)).setSelection(0);
		// Paging to IMG_0001 disables save. Waiting for that first keeps the next wait from
		// passing on IMG_0002's state.
		waitFor("paged", () -> !save.isEnabled());
		waitFor("first original", () -> save.isEnabled());
		one.findViewById(R.id.ibtn_share).performClick();
		// The chosen app reaches SNSShare through path and SNSType extras, and sharing also saves
		// IMG_0001 to the phone.
		pickShareApp();
		Intent share = nextStarted();
		assertEquals(SNSShare.class.getName(), share.getComponent().getClassName());
		assertTrue(share.getStringExtra("path").contains("IMG_0001"));
		assertArrayEquals(photo(1), saved("IMG_0001"));
		assertEquals(SHARE_APP, share.getStringExtra("SNSType"));
	}

	@Test
	public void sharesTheSelectedPhotosAfterDownloadingThem() throws Exception {
		Phone.install(SHARE_APP, SHARE_APP + ".ShareActivity");
		GridView grid = openFiles();
		main.getLocalActivityManager().getCurrentActivity().findViewById(R.id.btn_selection).performClick();
		tap(grid, 0);
		tap(grid, 1);
		main.findViewById(R.id.ib_share).performClick();
		pickShareApp();
		// Sharing a selection first downloads it in DownloadActivity. SNSShare then gets both
		// files in patharray, in the order they were selected.
		assertTrue(Phone.next() instanceof DownloadActivity);
		Intent[] share = new Intent[1];
		waitFor("share screen", () -> (share[0] = nextStarted()) != null);
		assertEquals(SNSShare.class.getName(), share[0].getComponent().getClassName());
		ArrayList<Uri> photos = share[0].getParcelableArrayListExtra("patharray");
		assertEquals(2, photos.size());
		assertArrayEquals(photo(1), Files.readAllBytes(new File(photos.get(0).getPath()).toPath()));
		assertArrayEquals(photo(2), Files.readAllBytes(new File(photos.get(1).getPath()).toPath()));
	}
}
