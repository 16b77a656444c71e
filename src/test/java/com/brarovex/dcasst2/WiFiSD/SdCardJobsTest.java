package com.brarovex.dcasst2.WiFiSD;

import static com.brarovex.dcasst2.Phone.waitFor;
import static com.brarovex.dcasst2.WiFiSD.Gh680FilesJobsTest.SHARE_APP;
import static com.brarovex.dcasst2.WiFiSD.Gh680FilesJobsTest.cell;
import static com.brarovex.dcasst2.WiFiSD.Gh680FilesJobsTest.pickShareApp;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.brarovex.dcasst2.AppRunner;
import com.brarovex.dcasst2.MainActivity;
import com.brarovex.dcasst2.Phone;
import com.brarovex.dcasst2.R;
import com.brarovex.dcasst2.SNSShare;
import com.brarovex.dcasst2.Camera.Gh680CameraJobsTest;
import com.brarovex.dcasst2.common.CommonData;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.stream.Collectors;

import standin.StandInCamera;

/** The camera files tab with a Wi-Fi SD card: the stand-in card's HTTP on loopback, the phone on its SSID. */
@RunWith(AppRunner.class)
public class SdCardJobsTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * The folder the card serves; tests change files in it to shape what the card lists.
	 */
	private File folder;
	private StandInCamera card;
	/**
	 * main and sd are set by openCard, so tests read them only after calling it.
	 */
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
		// IMG_0001.JPG must already be in the served folder here; its copy is the only entry of
		// 100TEST.
		Files.copy(new File(folder, "IMG_0001.JPG").toPath(), new File(sub, "SUB_0001.JPG").toPath());
		// A file that is not a photo; the top list of four entries, 100TEST and three photos,
		// leaves it out.
		Files.write(new File(folder, "notes.txt").toPath(), "not a photo".getBytes());
		Phone.wifi("flashair_test");
	}

	@After
	public void tearDown() {
		card.stop();
	}

	@Test
	public void browsesFoldersAndFilesWithThumbnailsAndOpensAFolder() throws Exception {
		// Four entries: the 100TEST folder takes cell 0, and the three top-level photos take cells
		// 1 to 3.
		GridView grid = openCard(4);
		assertEquals("100TEST", ((TextView) cell(grid, 0).findViewById(R.id.tv_folder_name)).getText().toString());
		waitFor("thumbnails", () -> thumbs().contains("IMG_0001.JPG") && thumbs().contains("IMG_0003.JPG"));
		// Back is hidden at the top folder and shown inside a subfolder, as the asserts below
		// check both ways.
		assertEquals(View.INVISIBLE, sd.btnBack.getVisibility());

		grid.performItemClick(cell(grid, 0), 0, 0);
		// Inside 100TEST the grid holds only SUB_0001.JPG.
		waitFor("folder opened", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1);
		assertEquals(View.VISIBLE, sd.btnBack.getVisibility());
		waitFor("folder thumbnail", () -> thumbs().contains("SUB_0001.JPG"));

		sd.btnBack.performClick();
		waitFor("back to the top", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 4);
		assertEquals(View.INVISIBLE, sd.btnBack.getVisibility());
	}

	@Test
	public void downloadsTheSelectedWithCancelRetryAndView() throws Exception {
		GridView grid = openCard(4);
		sd.btnSelection.performClick();
		// Cells 1 to 3 are the three photos; cell 0, the folder, is left unselected.
		for (int p = 1; p <= 3; p++)
			grid.performItemClick(cell(grid, p), p, p);
		assertTrue(main.findViewById(R.id.ib_download).isShown() && main.findViewById(R.id.ib_download).isEnabled());
		File second = new File(folder, "IMG_0002.JPG");
		byte[] kept = Files.readAllBytes(second.toPath());
		// IMG_0002.JPG is removed before the download so that its fetch fails; its bytes are kept
		// so they can be restored for the retry.
		second.delete();
		main.findViewById(R.id.ib_download).performClick();
		DownloadActivity dl = (DownloadActivity) Phone.next();
		// Rows are found by a view tag equal to their dataList index; cancelling the third entry
		// leaves two entries in dataList.
		row(dl, 2).findViewById(R.id.btn_cancel).performClick();
		waitFor("first saved, second failed", () -> dl.dataList.size() == 2 && status(dl, 0) == 2 && status(dl, 1) == 3);
		assertEquals(View.VISIBLE, row(dl, 1).findViewById(R.id.btn_retry).getVisibility());
		// The failed entry leaves no file in the download folder, and a retry button is shown on
		// its row.
		assertFalse(new File(CommonData.IMAGE_DOWNLOAD_PATH + "DCIM", name(dl, 1)).exists());

		Files.write(second.toPath(), kept);
		row(dl, 1).findViewById(R.id.btn_retry).performClick();
		waitFor("retried", () -> status(dl, 1) == 2);
		assertSaved(dl.dataList.get(0), "IMG_0001.JPG");
		assertSaved(dl.dataList.get(1), "IMG_0002.JPG");
		// After the restored file is retried, the entry's progress reaches 100.
		assertEquals(100, dl.dataList.get(1).get("progress"));

		row(dl, 0).findViewById(R.id.btn_view_photo).performClick();
		// View photo shows the saved image and titles it with the entry's file name.
		waitFor("photo view", () -> Phone.shown(dl.ivPageViewPic) != null);
		assertEquals(name(dl, 0), dl.tvPageViewTitle.getText().toString());
	}

	@Test
	public void opensOnePhotoDownloadsItsOriginalSavesAndShares() throws Exception {
		Phone.install(SHARE_APP, SHARE_APP + ".ShareActivity");
		GridView grid = openCard(4);
		// Cell 2 is the second photo, since the folder takes cell 0; in the single-photo view's
		// wifiFileList it is entry 1.
		grid.performItemClick(cell(grid, 2), 2, 2);
		SingleCameraSDActivity one = (SingleCameraSDActivity) Phone.next();
		waitFor("original", () -> one.ibtnSaveToPhone.isEnabled());
		String name = one.wifiFileList.get(1).get("file_name").toString();
		assertTrue(name.endsWith("IMG_0002.JPG"));
		// The temp copy must match the card's bytes exactly before saving.
		assertArrayEquals(Files.readAllBytes(new File(folder, "IMG_0002.JPG").toPath()), Files.readAllBytes(new File(one.TempPath + name).toPath()));

		one.ibtnSaveToPhone.performClick();
		assertArrayEquals(Files.readAllBytes(new File(one.TempPath + name).toPath()), Files.readAllBytes(new File(one.SavePath + name).toPath()));
		ShadowDialog.getLatestDialog().dismiss();

		one.ibtnShare.performClick();
		pickShareApp();
		Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(SNSShare.class.getName(), share.getComponent().getClassName());
		// A single photo is shared by its saved path, not by its temp copy.
		assertEquals(one.SavePath + name, share.getStringExtra("path"));
		assertEquals(SHARE_APP, share.getStringExtra("SNSType"));
	}

	@Test
	public void sharesTheSelectedThroughDownloadAndTheShareApp() throws Exception {
		Phone.install(SHARE_APP, SHARE_APP + ".ShareActivity");
		GridView grid = openCard(4);
		sd.btnSelection.performClick();
		grid.performItemClick(cell(grid, 1), 1, 1);
		grid.performItemClick(cell(grid, 3), 3, 3);
		// With two photos selected, the share button must be visible and enabled before it is
		// clicked.
		assertTrue(main.findViewById(R.id.ib_share).isShown() && main.findViewById(R.id.ib_share).isEnabled());
		main.findViewById(R.id.ib_share).performClick();
		pickShareApp();
		DownloadActivity dl = (DownloadActivity) Phone.next();
		waitFor("share button", () -> dl.btnShare.getVisibility() == View.VISIBLE);
		assertSaved(dl.dataList.get(0), "IMG_0001.JPG");
		// Cells 1 and 3 are IMG_0001 and IMG_0003, saved in the order they were selected.
		assertSaved(dl.dataList.get(1), "IMG_0003.JPG");

		// Once the download is done, the next started activity is expected to be SNSShare.
		SNSShare share = (SNSShare) Phone.next();
		ListView ways = share.findViewById(R.id.lv_wifi_list);
		ways.performItemClick(ways.getAdapter().getView(0, null, ways), 0, 0);
		// SNSShare is given a scan-results broadcast after its first row is picked; the send
		// intent is expected to follow that.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		Intent[] sent = new Intent[1];
		waitFor("share intent", () -> (sent[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		// Both photos go out in one ACTION_SEND_MULTIPLE to the share app, and the second Uri is
		// IMG_0003.
		assertEquals(Intent.ACTION_SEND_MULTIPLE, sent[0].getAction());
		assertEquals(SHARE_APP, sent[0].getComponent().getPackageName());
		ArrayList<Uri> photos = sent[0].getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(2, photos.size());
		assertTrue(photos.get(1).getPath().endsWith("IMG_0003.JPG"));
		waitFor("share page closed", share::isFinishing);
	}

	@Test
	public void cardListPutsFoldersFirstDropsOtherFilesAndReadsFatDates() throws Exception {
		new File(folder, "ZZZ").mkdir();
		// ZZZ is listed but the clip is not, so the top list grows to five: 100TEST, ZZZ and the
		// three photos.
		Files.write(new File(folder, "CLIP0001.MOV").toPath(), new byte[100]);
		Calendar taken = Calendar.getInstance();
		taken.set(2015, Calendar.JUNE, 15, 13, 45, 31);
		// IMG_0002.JPG gets a modified time of 13:45:31, an odd second.
		new File(folder, "IMG_0002.JPG").setLastModified(taken.getTimeInMillis());
		openCard(5);
		ArrayList<HashMap<String, Object>> list = ReflectionHelpers.getField(sd, "fileList");
		// Folders come first, 100TEST before ZZZ, followed by the three photo entries.
		assertEquals("100TEST ZZZ", list.get(0).get("file_name") + " " + list.get(1).get("file_name"));
		assertEquals("folder folder file file file", list.stream().map(e -> e.get("file_type").toString()).collect(Collectors.joining(" ")));
		// Index 3 is IMG_0002.JPG, after the two folders and IMG_0001.JPG at index 2; its URL
		// carries the file length as size.
		assertEquals("http://127.0.0.1/DCIM/IMG_0002.JPG?size=" + new File(folder, "IMG_0002.JPG").length(), list.get(3).get("img_url"));
		// FAT keeps seconds in 2-second steps, so 13:45:31 is read back as 13:45:30; the check
		// allows the read time to be up to 999 ms after that.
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
			// 24 << 20 = 25,165,824 bytes, which is 24 MiB and more than the 21 MB of the test
			// name.
			f.setLength(24 << 20);
		}
		// Five entries now; the test takes cell 1 to be BIG_0001.JPG.
		GridView grid = openCard(5);
		sd.btnSelection.performClick();
		grid.performItemClick(cell(grid, 1), 1, 1);
		main.findViewById(R.id.ib_download).performClick();
		// peek leaves the intent queued for Phone.next() and keeps it, to feed back later as the
		// download page's result.
		Intent asked = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
		DownloadActivity dl = (DownloadActivity) Phone.next();
		waitFor("downloaded", () -> status(dl, 0) == 2);
		assertEquals(100, dl.dataList.get(0).get("progress"));

		dl.btnBack.performClick();
		waitFor("download page closed", dl::isFinishing);
		// Returning RESULT_OK for that request brings MainActivity back to a five-cell grid, which
		// the next wait checks.
		shadowOf(main).receiveResult(asked, Activity.RESULT_OK, null);
		waitFor("grid again", () -> sd.gvContentList.getAdapter() != null && sd.gvContentList.getChildCount() == 5);
		sd.gvContentList.performItemClick(cell(sd.gvContentList, 1), 1, 1);
		SingleCameraSDActivity one = (SingleCameraSDActivity) Phone.next();
		waitFor("original", () -> one.ibtnSaveToPhone.isEnabled());
		// The single-photo view's bar also has to reach 100 for the large file.
		assertEquals(100, one.pbDownloadBar.getProgress());
	}

	@Test
	public void unreachableCardGivesAnEmptyListAndFreesTheTabs() throws Exception {
		// With the card stopped before opening, every request fails and the grid must end with
		// zero entries.
		card.stop();
		openCard(0);
		// The camera tab button is enabled again once listing ends, and no dialog stays showing.
		waitFor("tabs freed", () -> main.findViewById(R.id.ib_camera).isEnabled());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(View.VISIBLE, sd.btnSelection.getVisibility());
	}

	@Test
	public void aCardNameWithACommaStillEndsTheListAndFreesTheTabs() throws Exception {
		// A card file with a comma in its name; the test requires only that listing ends, seen as
		// the tabs becoming enabled.
		Files.write(new File(folder, "A,B.JPG").toPath(), new byte[100]);
		// Opened without openCard because the entry count is not checked here.
		main = Gh680CameraJobsTest.open(MainActivity.pageWiFiSD);
		waitFor("tabs freed", () -> main.findViewById(R.id.ib_camera).isEnabled());
	}

	/** MainActivity on its camera-files page, as the start menu opens it; waits for the card's list. */
	private GridView openCard(int entries) throws Exception {
		main = Gh680CameraJobsTest.open(MainActivity.pageWiFiSD);
		sd = (WiFiSDActivity) main.getLocalActivityManager().getCurrentActivity();
		// Both the adapter count and the child count must match, so that cells exist to click.
		waitFor("card list", () -> sd.gvContentList.getAdapter() != null && sd.gvContentList.getAdapter().getCount() == entries && sd.gvContentList.getChildCount() == entries);
		return sd.gvContentList;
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
		// The saved name only has to end with the card's file name; the full name is what locates
		// the downloaded copy.
		assertTrue(name.endsWith(cardName));
		assertArrayEquals(Files.readAllBytes(new File(folder, cardName).toPath()), Files.readAllBytes(new File(CommonData.IMAGE_DOWNLOAD_PATH + "DCIM", name).toPath()));
	}

	/** Names of the cached thumbnails, each a time stamp then the card's file name. */
	private static String thumbs() {
		String[] names = new File(CommonData.IMAGE_THUMBNAIL_PATH).list();
		// File.list gives null when the folder does not exist yet; the empty string then keeps
		// every contains check waiting.
		return names == null ? "" : String.join(",", names);
	}
}
