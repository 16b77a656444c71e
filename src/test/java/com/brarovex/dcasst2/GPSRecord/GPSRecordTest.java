/*
 * Drives the GPS tab through Robolectric. Each test opens the tab from the entrance list and
 * clicks the record button, then plays the system's part by starting and stopping
 * SaveGPSRecordService from the intents the app queued. Fixes are injected through the shadow
 * LocationManager after the main-looper clock is advanced, and helpers poll the user database,
 * which a worker thread fills, for the expected positions. setUp clears the MyDB singleton and the
 * service's static running flag, and starts each test with GPS on and network location off.
 */
package com.brarovex.dcasst2.GPSRecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.TextView;

import com.brarovex.dcasst2.AppRunner;
import com.brarovex.dcasst2.EntranceActivity;
import com.brarovex.dcasst2.MainActivity;
import com.brarovex.dcasst2.Phone;
import com.brarovex.dcasst2.R;
import com.brarovex.dcasst2.common.MyDB;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The GPS tab records fixes through SaveGPSRecordService, shows them, and its notification brings the page back. */
@RunWith(AppRunner.class)
public class GPSRecordTest {
	private Application app;
	private ShadowLocationManager lm;
	/**
	 * Holds the running service so tearDown can destroy it if a test ends while recording.
	 * stopService sets it back to null.
	 */
	private ServiceController<SaveGPSRecordService> service;

	@Before
	public void setUp() throws Exception {
		Phone.boot();
		// With the static instance cleared, the next getUserDB call builds a fresh database
		// instead of reusing one from an earlier test.
		ReflectionHelpers.setStaticField(MyDB.class, "myDB", null);
		// This static flag would otherwise carry over between tests in the same JVM.
		SaveGPSRecordService.isRunning = false;
		app = RuntimeEnvironment.getApplication();
		lm = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
		lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
	}

	@After
	public void tearDown() {
		if (service != null)
			service.destroy();
	}

	@Test
	public void recordingStoresFixesShowsThemAndTheNotificationBringsThePageBack() throws Exception {
		ActivityController<MainActivity> mc = openGpsTab();
		MainActivity main = mc.get();
		GPSRecordActivity page = (GPSRecordActivity) main.getLocalActivityManager().getCurrentActivity();
		TextView button = page.findViewById(R.id.btn_gps_record);
		button.performClick();
		// The click only queues the service intent. startService builds and starts the service
		// from that intent.
		startService();
		assertEquals(app.getString(R.string.text_gps_stop), button.getText().toString());

		// Positions are matched as text, so 25.0330 appears as "25.033".
		fix(LocationManager.GPS_PROVIDER, 25.0330, 121.5654, 0);
		waitFor("25.033,121.5654");
		// This fix is 0.001° of latitude (about 111 m) north of the first and comes 20 s later, so
		// it is expected to become the second stored point.
		fix(LocationManager.GPS_PROVIDER, 25.0340, 121.5654, 20);
		waitFor("25.034,121.5654");
		String track = ((TextView) page.findViewById(R.id.tv_gps_track)).getText().toString();
		// The track text must begin with the points label, filled in with the database's row
		// count, and must list the newest point as "lat, lon".
		assertTrue(track, track.startsWith(app.getString(R.string.text_gps_points, rows())) && track.contains("\n25.034, 121.5654"));

		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Leaving for settings first means the notification tap has to bring the GPS page back.
		main.findViewById(R.id.ib_settings).performClick();
		idle();
		tapNotification(nm, mc);
		assertTrue(main.getLocalActivityManager().getCurrentActivity() == page);

		button.performClick();
		stopService();
		// After the stop, notification 0 must be gone and no location listener may remain.
		assertNull(shadowOf(nm).getNotification(0));
		assertTrue(lm.getLocationUpdateListeners().isEmpty());
		assertEquals(app.getString(R.string.text_gps_start), button.getText().toString());
	}

	/** Fixes closer than the record type's distance (car: 15 m) or sooner than 10 s are not stored; each fix is stored raw with altitude 1 while the converter is unreachable. */
	@Test
	public void recordTypeDistanceFiltersFixesAndEachFixIsStoredRaw() throws Exception {
		// GPS_Mode 2 with GPS_Distence 15 selects the car type with a 15 m filter. The key
		// spelling must match what the app reads.
		app.getSharedPreferences("Setting_Record", Context.MODE_PRIVATE).edit().putInt("GPS_Mode", 2).putInt("GPS_Distence", 15).commit();
		GPSRecordActivity page = (GPSRecordActivity) openGpsTab().get().getLocalActivityManager().getCurrentActivity();
		page.findViewById(R.id.btn_gps_record).performClick();
		startService();
		fix(LocationManager.GPS_PROVIDER, 25.0330, 121.5654, 0);
		waitFor("25.033,121.5654");
		// fix() adds its seconds to the looper clock, so the four fixes arrive at 0, 5, 12 and 24
		// s. This one is only 5 s after the stored fix, so it is dropped even though it is far
		// away.
		fix(LocationManager.GPS_PROVIDER, 26.0330, 121.5654, 5);
		// At 12 s this fix passes the 10 s rule, but it is only 0.0001° (about 11 m) from the
		// stored point, under 15 m, so it is dropped.
		fix(LocationManager.GPS_PROVIDER, 25.0331, 121.5654, 7);
		// At 24 s and far away, this fix is stored. Its negative coordinates also check the signs.
		fix(LocationManager.GPS_PROVIDER, -25.0333, -121.5654, 12);
		waitFor("-25.0333,-121.5654");
		assertEquals("[25.033,121.5654, -25.0333,-121.5654]", positions().toString());
		Cursor c = MyDB.getUserDB(app).queryForWriteGPX();
		c.moveToLast();
		// Column 2 of the GPX query is the altitude, which must read 1.0 when the fix is stored
		// raw.
		assertEquals("1.0", c.getString(2));
		c.close();
		c = MyDB.getUserDB(app).queryForBaiduDrawline();
		c.moveToLast();
		// The draw-line query returns longitude in column 1 and latitude in column 2, with the
		// stored values unchanged.
		assertEquals("-121.5654,-25.0333", c.getString(1) + "," + c.getString(2));
		c.close();
	}

	/** With no provider on, the location settings open (request 1111); recording starts on return once one is on, and GPS turned on later is used too. */
	@Test
	public void noProviderGoesThroughLocationSettingsAndBack() throws Exception {
		MainActivity main = openGpsTab().get();
		Activity page = main.getLocalActivityManager().getCurrentActivity();
		// Turning GPS off here, while network is already off in setUp, leaves no provider on.
		provider(LocationManager.GPS_PROVIDER, false, page);
		page.findViewById(R.id.btn_gps_record).performClick();
		Intent asked = shadowOf(app).getNextStartedActivity();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, asked.getAction());
		assertNull(shadowOf(app).getNextStartedService());

		provider(LocationManager.NETWORK_PROVIDER, true, page);
		// The settings screen returns RESULT_CANCELED. Recording must still start, because network
		// location is now on.
		shadowOf(main).receiveResult(asked, Activity.RESULT_CANCELED, null);
		idle();
		startService();
		fix(LocationManager.NETWORK_PROVIDER, 25.0330, 121.5654, 0);
		waitFor("25.033,121.5654");
		// GPS is turned on after recording has started, and the GPS fix that follows must be
		// stored as well.
		provider(LocationManager.GPS_PROVIDER, true, page);
		idle();
		fix(LocationManager.GPS_PROVIDER, 25.0430, 121.5654, 20);
		waitFor("25.043,121.5654");
	}

	private ActivityController<MainActivity> openGpsTab() {
		EntranceActivity menu = Robolectric.buildActivity(EntranceActivity.class).setup().get();
		ListView rows = menu.findViewById(R.id.lv_entrance_list);
		// Entrance row 3 starts MainActivity, and the tests expect it to open on the GPS tab.
		rows.performItemClick(rows.getAdapter().getView(3, null, rows), 3, 3);
		Intent i = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(MainActivity.class, i).setup();
	}

	/** The phone runs the service the app asked for. */
	private void startService() {
		Intent i = shadowOf(app).getNextStartedService();
		assertEquals(SaveGPSRecordService.class.getName(), i.getComponent().getClassName());
		// Creates the service and delivers the intent with flags 0 and start id 1, then runs the
		// work it posted.
		service = Robolectric.buildService(SaveGPSRecordService.class, i).create().startCommand(0, 1);
		idle();
	}

	private void stopService() {
		Intent i = shadowOf(app).getNextStoppedService();
		assertEquals(SaveGPSRecordService.class.getName(), i.getComponent().getClassName());
		service.destroy();
		service = null;
		idle();
	}

	/** The notification's broadcast reaches GPSNotifyReceiver; the singleTask MainActivity gets the new intent. */
	private void tapNotification(NotificationManager nm, ActivityController<MainActivity> mc) {
		try {
			// Failing to send the PendingIntent becomes an AssertionError, so the test fails with
			// the cause.
			shadowOf(nm).getNotification(0).contentIntent.send();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		idle();
		Intent i = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), i.getComponent().getClassName());
		// The intent goes to the existing MainActivity rather than a new one, as a singleTask
		// activity would receive it.
		mc.newIntent(i);
		idle();
	}

	private void fix(String provider, double lat, double lon, int seconds) {
		// The main-looper clock is advanced first, so gaps between successive fix calls add up.
		// The location's time stamps are read after the advance.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
		Location l = new Location(provider);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setAccuracy(5);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		lm.simulateLocation(l);
		idle();
	}

	/** A provider turned on or off in the phone's settings, as each context's LocationManager sees it. */
	private void provider(String name, boolean on, Context page) {
		lm.setProviderEnabled(name, on);
		shadowOf((LocationManager) page.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(name, on);
	}

	private int rows() {
		Cursor c = MyDB.getUserDB(app).queryForWriteGPX();
		int n = c.getCount();
		c.close();
		return n;
	}

	/** The distinct stored positions "lat,lon" in order; a fix can reach the service by both of its location sources. */
	private List<String> positions() {
		List<String> l = new ArrayList<String>();
		Cursor c = MyDB.getUserDB(app).queryForWriteGPX();
		while (c.moveToNext()) {
			// Column 1 is the latitude and column 0 the longitude. A repeated position is kept
			// only once.
			String p = c.getString(1) + "," + c.getString(0);
			if (!l.contains(p))
				l.add(p);
		}
		c.close();
		return l;
	}

	/** Waits (up to 20 s) for the worker thread's row with that position. */
	private void waitFor(String position) throws InterruptedException {
		// Polls positions() through Phone.waitFor, so a missing row fails the test after the wait.
		Phone.waitFor("a row at " + position, () -> positions().contains(position));
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
