/*
 * Robolectric tests that drive the settings page hosted in MainActivity and check what each row
 * stores, shows or starts, then run the cloud upload services against the cloud and S3 servers of
 * CloudStandIn and S3StandIn. Checks read the app's preferences, dialogs, toasts, started intents,
 * scheduled alarms, the objects the S3 server received and the upload database. Each test goes
 * through setUp first: boot the phone, join HomeNet, clear the database singletons and service
 * flags, register Media as MediaStore's provider and post a battery level. Services never start on
 * their own; a test takes the next started service intent and runs it synchronously with run().
 */
package com.brarovex.dcasst2.Settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brarovex.dcasst2.AppRunner;
import com.brarovex.dcasst2.HelpActivity;
import com.brarovex.dcasst2.MainActivity;
import com.brarovex.dcasst2.Phone;
import com.brarovex.dcasst2.R;
import com.brarovex.dcasst2.Camera.Gh680CameraJobsTest;
import com.brarovex.dcasst2.LocalSD.LocalSDActivity;
import com.brarovex.dcasst2.biggod.api.BenQUser;
import com.brarovex.dcasst2.biggod.api.ResultController;
import com.brarovex.dcasst2.common.CommonData;
import com.brarovex.dcasst2.common.MyDB;
import com.brarovex.dcasst2.common.UploadDB;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Stream;

import standin.CloudStandIn;
import standin.S3StandIn;

/** Settings rows, cloud auto upload, and the rules they rest on. */
@RunWith(AppRunner.class)
public class SettingsTest {
	/**
	 * The credentials clouds() gives the cloud server, so any other password here, such as
	 * "guess", is a wrong one that leaves show_account_tag at 3.
	 */
	static final String ACCOUNT = "me@home.example", PASSWORD = "secret";
	private android.app.Application app;
	/**
	 * Set by open(); the settings page lives in its LocalActivityManager, so intents for result
	 * and the gallery button are reached through it.
	 */
	private MainActivity main;
	/**
	 * Both servers stay null until clouds() runs, so tearDown stops only those a test started.
	 */
	private CloudStandIn cloud;
	private S3StandIn s3;

	/** MediaStore's image table for the upload scan: the JPEGs now on the phone's storage under the queried prefix. */
	public static class Media extends ContentProvider {
		/**
		 * The selection argument's % wildcards are dropped and what is left is used as a plain
		 * path prefix, e.g. "/tmp/x/DCIM%" keeps only .jpg files under "/tmp/x/DCIM". Paths are
		 * sorted so scans come in a fixed order. At least one selection argument is needed, or
		 * args[0] throws.
		 */
		@Override
		public Cursor query(Uri u, String[] p, String sel, String[] args, String sort) {
			MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA, MediaStore.Images.Media.MIME_TYPE });
			String prefix = args[0].replace("%", "");
			try (Stream<Path> s = Files.walk(Paths.get(CommonData.IMAGE_ORIGIONAL_PATH))) {
				s.map(Path::toString).filter(f -> f.startsWith(prefix) && f.endsWith(".jpg")).sorted()
						.forEach(f -> c.addRow(new Object[] { f, "image/jpeg" }));
			} catch (IOException e) {
			}
			return c;
		}
		/**
		 * The provider only answers queries; the other operations change nothing.
		 */
		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri u) { return null; }
		@Override public Uri insert(Uri u, ContentValues v) { return null; }
		@Override public int delete(Uri u, String s, String[] a) { return 0; }
		@Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	@Before
	public void setUp() throws Exception {
		// boot must come first: it empties the photo folder and hooks every activity up to the
		// application's Wi-Fi and connectivity managers, which wifi() then sets.
		Phone.boot();
		// HomeNet is a network that lets the services log in (see the rules test), so upload tests
		// need no Wi-Fi step of their own.
		Phone.wifi("HomeNet");
		app = RuntimeEnvironment.getApplication();
		// Static database instances are cleared so nothing from an earlier test's application
		// carries over.
		ReflectionHelpers.setStaticField(UploadDB.class, "mUpLoadDB", null);
		ReflectionHelpers.setStaticField(MyDB.class, "myDB", null);
		// Starting with no live service and auto upload on, which later tests rely on and one test
		// changes.
		AutoUploadService.isServiceALive = false;
		AutoUploadService.setIsAutoUploadON(true);
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
		// Sticky, so anyone who reads ACTION_BATTERY_CHANGED later still gets this level: 80 of a
		// scale of 100, i.e. 80 %.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
	}

	@After
	public void tearDown() {
		if (cloud != null) cloud.stop();
		if (s3 != null) s3.stop();
		// Cleared so a later test can't reach a port whose server was stopped here.
		System.clearProperty("s3.endpoint");
	}

	// ---- settings rows ----

	@Test
	public void recordTypeRowsStoreTheModeAndDistanceAndShowThem() {
		SettingsActivity s = open();
		click(s, R.string.text_setting_gps_record_type);
		ListView modes = s.findViewById(R.id.lv_gps_mode_list);
		// Mode row m stores GPS_Mode m and the distance at index m, e.g. row 1 gives GPS_Distence
		// 10 and the message text_setting_to_record + "10" + text_meters.
		int[] distance = { 5, 10, 15 };
		for (int m = 0; m < 3; m++) {
			click(modes, m);
			assertEquals(m, prefs().getInt("GPS_Mode", -1));
			assertEquals(distance[m], prefs().getInt("GPS_Distence", -1));
			assertEquals(s.getString(R.string.text_setting_to_record) + distance[m] + s.getString(R.string.text_meters), text(s, R.id.tv_message));
		}
		// Row 3 is the custom mode: its distance is typed into a dialog opened from et_distance.
		click(modes, 3);
		s.findViewById(R.id.et_distance).performClick();
		EditText des = ShadowDialog.getLatestDialog().findViewById(R.id.et_gps_des);
		des.setText("25");
		// The keyboard's done action alone commits the typed value; no button is pressed.
		des.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals(3, prefs().getInt("GPS_Mode", -1));
		assertEquals(25, prefs().getInt("GPS_Distence", -1));
		// Leaving and reopening the page shows that the custom distance is read back from
		// preferences.
		s.findViewById(R.id.btn_back).performClick();
		idle();
		click(s, R.string.text_setting_gps_record_type);
		assertEquals(View.VISIBLE, s.findViewById(R.id.et_distance).getVisibility());
		assertEquals("25", text(s, R.id.et_distance));
	}

	@Test
	public void gpxExportWritesTheRecordedPointsOrSaysThereAreNone() throws Exception {
		SettingsActivity s = open();
		click(s, R.string.text_setting_export_gps_file);
		// With no points recorded, the export shows a dialog and writes no file.
		assertEquals(s.getString(R.string.msg_gps_no_record_can_export), dialogText());

		File dir = new File(CommonData.GPX_STORAGE_PATH);
		long t = 1700000000000L;
		MyDB db = MyDB.getUserDB(app);
		// The first three arguments come out as lon, lat and ele in the file; the two points are
		// 5000 ms apart.
		db.insertGPS(121.5654, 25.033, 12.0, t, 121.57, 25.04);
		db.insertGPS(121.5660, 25.034, 13.0, t + 5000, 121.58, 25.05);
		db.close();
		click(s, R.string.text_setting_export_gps_file);
		File[] out = dir.listFiles();
		assertEquals(1, out.length);
		// The file name is gpslog_ followed by twelve digits.
		assertTrue(out[0].getName().matches("gpslog_\\d{12}\\.gpx"));
		assertEquals(s.getString(R.string.text_setting_gpx_export_to) + " " + out[0].getPath(), ShadowToast.getTextOfLatestToast());
		String gpx = new String(Files.readAllBytes(out[0].toPath()));
		assertTrue(gpx.contains("<trkpt lat=\"25.033\" lon=\"121.5654\">\n\t\t<ele>12.0</ele>"));
		// 121.5660 is written as 121.566, as a double prints without its trailing zero.
		assertTrue(gpx.contains("<trkpt lat=\"25.034\" lon=\"121.566\">\n\t\t<ele>13.0</ele>"));
		assertTrue(gpx.trim().endsWith("</trkseg>\n\t</trk>\n</gpx>"));
	}

	@Test
	public void savingPathIsCreatedStoredAndUsedByTheGallery() throws Exception {
		SettingsActivity s = open();
		click(s, R.string.text_setting_file_saving_path);
		EditText path = s.findViewById(R.id.et_enter_path);
		assertEquals("DCIM", path.getText().toString());
		// A plain file where the folder should go makes folder creation fail; the parent is
		// created so the file itself can be.
		File blocker = new File(CommonData.IMAGE_DOWNLOAD_PATH + "plainfile");
		blocker.getParentFile().mkdirs();
		blocker.createNewFile();
		path.setText("plainfile");
		s.findViewById(R.id.btn_save).performClick();
		assertEquals(s.getString(R.string.text_cannot_create_folder), ShadowToast.getTextOfLatestToast());
		// After a failed save the stored path stays at its DCIM default.
		assertEquals("DCIM", prefs().getString("Local_Save_Path", null));

		// Nested folders are created in one save.
		path.setText("Trips/2024");
		s.findViewById(R.id.btn_save).performClick();
		idle();
		File dir = new File(CommonData.IMAGE_DOWNLOAD_PATH + "Trips/2024");
		assertTrue(dir.isDirectory());
		assertEquals("Trips/2024", prefs().getString("Local_Save_Path", null));
		assertTrue(Phone.screen(s).contains(CommonData.LOCAL_DEFAULT_PATH + "Trips/2024"));
		main.findViewById(R.id.ib_LocalSD).performClick();
		idle();
		LocalSDActivity gallery = (LocalSDActivity) main.getLocalActivityManager().getCurrentActivity();
		// The gallery opens at the saved folder, read from its currentPath field.
		assertEquals(dir, new File((String) ReflectionHelpers.getField(gallery, "currentPath")));
	}

	@Test
	public void versionHelpAndPrivacyRowsOpenTheirIntents() {
		SettingsActivity s = open();
		click(s, R.string.text_setting_version_update);
		Intent i = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("market://details?id=com.brarovex.dcasst2", i.getDataString());
		click(s, R.string.text_setting_help);
		// Help is started for result from the host activity, so it is read from main's shadow and
		// not the application's.
		org.robolectric.shadows.ShadowActivity.IntentForResult help = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(HelpActivity.class.getName(), help.intent.getComponent().getClassName());
		assertEquals("Setting", help.intent.getStringExtra("Path"));
		assertEquals(4, help.requestCode);
		click(s, R.string.text_setting_privacy_policy);
		i = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals(s.getString(R.string.text_setting_privacy_policy_url), i.getDataString());
	}

	// ---- cloud auto upload ----

	@Test
	public void uploadPassPutsNewPhotosReportsThemAndArmsTheNextAlarm() throws Exception {
		// 1 << 30 bytes (1 GiB) free, room for both photos.
		clouds(1L << 30);
		File a = photo("IMG_0001.jpg", 3000), b = photo("IMG_0002.jpg", 5000);
		SettingsActivity s = open();
		login(s, ACCOUNT, PASSWORD);
		s.mAutoUpLoadListener.autoUpload(0);
		long before = System.currentTimeMillis();
		// The listener starts AutoUploadService; started() checks that, and run() does the whole
		// pass before the checks below.
		run(started(AutoUploadService.class));

		assertEquals(2, s3.objects.size());
		Set<String> keys = new HashSet<>();
		for (File f : new File[] { a, b }) {
			// Photos are found by content because their S3 keys are renamed to /1/ plus 14 digits,
			// "_" and one digit.
			String key = s3.objects.entrySet().stream().filter(e -> java.util.Arrays.equals(e.getValue(), bytes(f))).findFirst().get().getKey();
			assertTrue(key, key.matches("/1/\\d{14}_\\d\\.jpg"));
			keys.add(key);
		}
		assertEquals(2, cloud.createdFiles.size());
		for (java.util.Map<String, String> c : cloud.createdFiles) {
			assertEquals("1", c.get("ResultCode"));
			assertEquals("1", c.get("AutoUpload"));
			// The cloud records each path without the leading "/1", which with it gives the S3
			// key.
			assertTrue(keys.contains("/1" + c.get("path")));
		}
		assertEquals(2, uploadedRows());
		HashMap<String, Object> user = UploadDB.getUserDB(app).getUserInfo();
		assertEquals(0, user.get("show_account_tag"));
		assertTrue((Long) user.get("last_update_time") >= before);

		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm next = alarms.peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, next.type);
		// The next run is due mAlarmTime after the pass, within a minute; firing it starts the
		// service again.
		assertEquals(before + AutoUploadService.mAlarmTime, next.triggerAtTime, 60000);
		alarms.fireAlarm(next);
		idle();
		started(AutoUploadService.class);
	}

	@Test
	public void wrongPasswordGivesTheIncorrectStateAndChangeToLoginReportsItsResult() throws Exception {
		clouds(1L << 30);
		photo("IMG_0001.jpg", 3000);
		SettingsActivity s = open();
		login(s, ACCOUNT, "guess");
		s.mAutoUpLoadListener.autoUpload(0);
		run(started(AutoUploadService.class));
		// A wrong password leaves tag 3, shows the wrong-password dialog and sends nothing to S3.
		assertEquals(3, tag());
		assertEquals(s.getString(R.string.text_setting_wrong_passwoed), dialogText());
		assertTrue(s3.objects.isEmpty());

		// With the upload service marked alive, confirming the dialog starts ChangeToLoginService
		// instead, as started() checks.
		AutoUploadService.isServiceALive = true;
		login(s, ACCOUNT, PASSWORD);
		run(started(ChangeToLoginService.class));
		assertEquals(0, tag());
		assertFalse(ChangeToLoginService.getLoginErrer());
		assertFalse((Boolean) ReflectionHelpers.getStaticField(AutoUploadService.class, "mLoginErrorFromChangeLogin"));
		// A successful login leaves tag 0, clears both login error flags and sets the user's full
		// path to "/1/".
		assertEquals("/1/", BenQUser.getFullpath());

		login(s, ACCOUNT, "guess again");
		run(started(ChangeToLoginService.class));
		assertEquals(3, tag());
		assertTrue(ChangeToLoginService.getLoginErrer());
		assertTrue((Boolean) ReflectionHelpers.getStaticField(AutoUploadService.class, "mLoginErrorFromChangeLogin"));
	}

	@Test
	public void bootReArmsTheUploadAlarmFromTheLastUpload() {
		UploadDB.getUserDB(app).insertUploadUser(ACCOUNT, PASSWORD);
		long now = System.currentTimeMillis(), hour = 3600000;
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// Last upload 20 minutes ago gives an alarm an hour after it; 2 hours ago gives one an
		// hour from now.
		long[][] lastAndExpected = { { now - hour / 3, now - hour / 3 + hour }, { now - 2 * hour, now + hour } };
		for (long[] c : lastAndExpected) {
			UploadDB.getUserDB(app).updateUserInfo("", "", -1, -1, c[0]);
			app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
			idle();
			// getNextScheduledAlarm removes the alarm it returns, so each case sees its own and
			// the final check finds none left.
			ShadowAlarmManager.ScheduledAlarm next = alarms.getNextScheduledAlarm();
			assertEquals(c[1], next.triggerAtTime, 5000);
			assertEquals(AlarmReceiver.class.getName(), shadowOf(next.operation).getSavedIntent().getComponent().getClassName());
		}
		// With 0 as the fourth argument, boot arms no alarm.
		UploadDB.getUserDB(app).updateUserInfo("", "", -1, 0, -1);
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		assertNull(alarms.getNextScheduledAlarm());
	}

	// ---- rules ----

	@Test
	public void onlyAWiFiThatIsNotACameraLetsTheServicesLogIn() throws Exception {
		clouds(1L << 30);
		UploadDB.getUserDB(app).insertUploadUser(ACCOUNT, "guess");
		// No network and these camera SSIDs leave the stored tag 1 at 0, so the stored wrong
		// password is never checked against the cloud.
		String[] closed = { null, "FlashAir_1a2b3c", "WLANSD_12ab", "BENQ_G2F_1234567890ab", "BENQ_GH680_123456789" };
		// On these the wrong password reaches the cloud and gives tag 3; benq_home shows a
		// lower-case benq prefix alone doesn't close a network.
		String[] open = { "HomeNet", "benq_home" };
		for (String ssid : closed) {
			Phone.wifi(ssid);
			for (Class<? extends IntentService> c : services())
				assertEquals(ssid + " " + c.getSimpleName(), 0, tagAfter(c));
		}
		for (String ssid : open) {
			Phone.wifi(ssid);
			for (Class<? extends IntentService> c : services())
				assertEquals(ssid + " " + c.getSimpleName(), 3, tagAfter(c));
		}
	}

	@Test
	public void aTokenWithinFifteenMinutesOfItsEndIsRefreshed() throws Exception {
		clouds(1L << 30);
		UploadDB.getUserDB(app).insertUploadUser(ACCOUNT, PASSWORD);
		run(new Intent(app, ChangeToLoginService.class));
		// Expiry dates are in seconds; 1000 s ahead needs no refresh and 800 s does, as 15 minutes
		// is 900 s.
		long now = System.currentTimeMillis() / 1000;
		assertFalse(ResultController.checkAccessToken());
		BenQUser.setExpiredate(String.valueOf(now + 1000));
		assertFalse(ResultController.checkAccessToken());
		BenQUser.setExpiredate(String.valueOf(now + 800));
		assertTrue(ResultController.checkAccessToken());
		String oldToken = BenQUser.getSessionToken();
		assertTrue(new ResultController(app, "").updateToken(app, ""));
		// A refresh gives a new token whose expiry no longer calls for a refresh, and the full
		// path stays "/1/".
		assertFalse(oldToken.equals(BenQUser.getSessionToken()));
		assertFalse(ResultController.checkAccessToken());
		assertEquals("/1/", BenQUser.getFullpath());
	}

	@Test
	public void cloudCodesGiveTheAccountStatesAndAFullCloudTakesNothing() throws Exception {
		// No free space gives tag 4 for both services.
		clouds(0);
		UploadDB.getUserDB(app).insertUploadUser(ACCOUNT, PASSWORD);
		photo("IMG_0001.jpg", 3000);
		for (Class<? extends IntentService> c : services())
			assertEquals(c.getSimpleName(), 4, tagAfter(c));
		// Any other account gives tag 2.
		UploadDB.getUserDB(app).updateUserInfo("nobody@home.example", "", -1, -1, -1);
		for (Class<? extends IntentService> c : services())
			assertEquals(c.getSimpleName(), 2, tagAfter(c));
		// 1000 bytes free logs in (tag 0) but is less than the 3000-byte photo, so nothing is
		// uploaded or marked.
		cloud.free = 1000;
		UploadDB.getUserDB(app).updateUserInfo(ACCOUNT, "", -1, -1, -1);
		assertEquals(0, tagAfter(AutoUploadService.class));
		assertTrue(s3.objects.isEmpty());
		assertEquals(0, uploadedRows());
	}

	@Test
	public void uploadListHoldsOnlyNewChangedOrNotYetUploadedPhotos() {
		UploadDB db = UploadDB.getUserDB(app);
		int[] shown = new int[1];
		AutoUploadService.UpdateUIUploadCountFromDBInterface count = n -> shown[0] = n;
		HashMap<String, Object> a = scanned("a.jpg", 1000), b = scanned("b.jpg", 2000), c = scanned("c.jpg", 3000);
		// Nothing is stored yet, so all three are returned and the count callback gets 3.
		assertEquals(3, db.compareUploadDB(list(a, b, c), count).size());
		assertEquals(3, shown[0]);
		db.updateDBHasUploaded("a.jpg", 1000);
		db.updateDBHasUploaded("b.jpg", 2000);
		HashMap<String, Object> b2 = scanned("b.jpg", 2500), d = scanned("d.jpg", 4000);
		// b2 changed (2500 after 2000), c was never uploaded and d is new; a is uploaded and
		// unchanged, so only it is left out, and the rest keep their order.
		assertEquals(list(b2, c, d), db.compareUploadDB(list(a, b2, c, d), count));
		db.deleteNotExist();
		assertEquals(list(), db.compareUploadDB(list(a), count));
		db.deleteNotExist();
		assertEquals(list(b2, c), db.compareUploadDB(list(a, b2, c), count));
	}

	// ---- helpers ----

	private SettingsActivity open() {
		// Opens MainActivity on its settings page; the current local activity is then the settings
		// screen.
		main = Gh680CameraJobsTest.open(MainActivity.pageSettings);
		return (SettingsActivity) main.getLocalActivityManager().getCurrentActivity();
	}

	private static void click(SettingsActivity s, int title) {
		// Rows are found by their title text; a title missing from settingList gives index -1.
		click((ListView) s.findViewById(R.id.lv_setting_list), s.settingList.indexOf(s.getString(title)));
	}

	private static void click(ListView rows, int row) {
		// The row's view comes from the adapter and its position doubles as its id; idling lets
		// the main-looper work the click posts run before the caller checks.
		rows.performItemClick(rows.getAdapter().getView(row, null, rows), row, row);
		idle();
	}

	/** The account dialog of the settings screen, filled in and confirmed. */
	private static void login(SettingsActivity s, String account, String password) {
		// The dialog is private to the page, so it is opened by reflection and found as the latest
		// dialog.
		ReflectionHelpers.callInstanceMethod(s, "showLoginDialog");
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.edit_account)).setText(account);
		((EditText) d.findViewById(R.id.edit_password)).setText(password);
		d.findViewById(R.id.btn_confirm).performClick();
		idle();
	}

	private Intent started(Class<?> c) {
		// Takes the next started service off the queue, so two calls never return the same intent;
		// none started makes this throw.
		Intent i = shadowOf(app).getNextStartedService();
		assertEquals(c.getName(), i.getComponent().getClassName());
		return i;
	}

	/** Runs the service as the phone would: create, one intent on its worker, destroy. */
	@SuppressWarnings("unchecked")
	private static void run(Intent i) throws Exception {
		Class<? extends IntentService> c = (Class<? extends IntentService>) Class.forName(i.getComponent().getClassName());
		// handleIntent does the service's work on the test thread, so the pass is over when this
		// returns; idling then runs what it posted to the main thread.
		Robolectric.buildIntentService(c, i).create().handleIntent().destroy();
		idle();
	}

	private static java.util.List<Class<? extends IntentService>> services() {
		// The two services whose login rules the rule tests check one after the other.
		return java.util.Arrays.asList(AutoUploadService.class, ChangeToLoginService.class);
	}

	private void clouds(long free) throws IOException {
		cloud = new CloudStandIn(ACCOUNT, PASSWORD, free);
		cloud.start();
		s3 = new S3StandIn(0);
		s3.start();
		// The S3 server's port is known only once it runs, so the property is set after start().
		System.setProperty("s3.endpoint", "http://127.0.0.1:" + s3.getPort());
	}

	private static File photo(String name, int size) throws IOException {
		File f = new File(CommonData.IMAGE_ORIGIONAL_PATH + "DCIM/100MEDIA/" + name);
		f.getParentFile().mkdirs();
		byte[] b = new byte[size];
		// Bytes seeded by the name's hash: the same name gives the same content, and different
		// names give different content here.
		new java.util.Random(name.hashCode()).nextBytes(b);
		Files.write(f.toPath(), b);
		return f;
	}

	private static HashMap<String, Object> scanned(String data, long lastModified) {
		// The keys compareUploadDB reads from a scanned photo.
		HashMap<String, Object> m = new HashMap<>();
		m.put("data", data);
		m.put("last_modified", lastModified);
		return m;
	}

	@SafeVarargs
	private static ArrayList<HashMap<String, Object>> list(HashMap<String, Object>... m) {
		// A mutable ArrayList, compared element by element with compareUploadDB's result.
		return new ArrayList<>(java.util.Arrays.asList(m));
	}

	private int tag() {
		return (Integer) UploadDB.getUserDB(app).getUserInfo().get("show_account_tag");
	}

	/** Runs the service on a stored tag of 1 and gives the tag it leaves. */
	private int tagAfter(Class<? extends IntentService> c) throws Exception {
		// 1 is none of the tags the services leave (0, 2, 3, 4), so the result shows what the
		// service wrote.
		UploadDB.getUserDB(app).updateUserInfo("", "", 1, -1, -1);
		run(new Intent(app, c));
		return tag();
	}

	private int uploadedRows() {
		// Counts rows marked has_modified = 1 straight from the database file: 2 after a two-photo
		// pass, 0 when the cloud was too full.
		try (Cursor c = app.openOrCreateDatabase("UploadDatabases.db", 0, null).rawQuery("select data from AUTO_UPLOAD where has_modified = 1", null)) {
			return c.getCount();
		}
	}

	private android.content.SharedPreferences prefs() {
		// The preference file the settings rows write to.
		return app.getSharedPreferences("Setting_Record", Context.MODE_PRIVATE);
	}

	private static String text(SettingsActivity s, int id) {
		return ((TextView) s.findViewById(id)).getText().toString();
	}

	private static String dialogText() {
		// The message of whichever dialog opened last.
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_message)).getText().toString();
	}

	private static byte[] bytes(File f) {
		try {
			// IOException is wrapped so this can be called inside the stream lambda of the upload
			// test.
			return Files.readAllBytes(f.toPath());
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void idle() {
		// Runs what is queued on the main looper now, without moving the clock on.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
