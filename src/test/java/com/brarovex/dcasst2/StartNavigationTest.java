/*
 * Drives the app's launch and navigation under AppRunner. Each test first boots a fresh phone on
 * Wi-Fi. It then builds either the launcher Logo activity or MainActivity, and asserts on the
 * activity that Phone.next() hands back as started. Help pages are turned by calling onFling
 * directly. Tabs are switched by clicking MainActivity's buttons and then idling the main looper
 * so the posted switch runs. Start-menu rows are clicked through their adapter views, and
 * MainActivity pages are chosen through the select_page extra.
 */
package com.brarovex.dcasst2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ListView;

import com.brarovex.dcasst2.GPSRecord.GPSRecordActivity;
import com.brarovex.dcasst2.LocalSD.LocalSDActivity;
import com.brarovex.dcasst2.Settings.SettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** Launch, help pages, start menu, tab host. */
@RunWith(AppRunner.class)
public class StartNavigationTest {
	@Before
	public void setUp() throws Exception {
		// Runs before each test, so each test starts from a boot; the first-run test depends on
		// this, since its first launch must still reach help.
		Phone.boot();
		Phone.wifi("HomeNet");
	}

	/**
	 * Builds Logo through setup and returns the activity it started; the Logo instance itself is
	 * not kept.
	 */
	private static Activity launch() {
		Robolectric.buildActivity(Logo.class).setup();
		return Phone.next();
	}

	@Test
	public void firstRunShowsHelpThenLaterRunsTheStartMenu() {
		Activity first = launch();
		assertTrue(first instanceof HelpActivity);
		// Path "Main" is the help entry whose close leads on to the start menu, unlike "Setting"
		// in the test below.
		assertEquals("Main", first.getIntent().getStringExtra("Path"));
		// The first launch has already changed what later launches show: both the second and third
		// go straight to the start menu.
		assertTrue(launch() instanceof EntranceActivity);
		assertTrue(launch() instanceof EntranceActivity);
	}

	@Test
	public void helpPagesFlingForwardAndCloseToTheStartMenu() {
		HelpActivity help = (HelpActivity) launch();
		// The first help page has no zoom bar; a fling with velocity -1000 moves forward to the
		// page that has one, and +1000 moves back.
		assertNull(help.findViewById(R.id.sb_zoom));
		fling(help, -1000);
		assertTrue(help.findViewById(R.id.sb_zoom) != null);
		fling(help, 1000);
		assertNull(help.findViewById(R.id.sb_zoom));
		// Two more forward flings, from the zoom page, go past the last page, which finishes help
		// and starts the start menu.
		fling(help, -1000);
		fling(help, -1000);
		assertTrue(help.isFinishing());
		assertTrue(Phone.next() instanceof EntranceActivity);
	}

	@Test
	public void helpFromSettingsClosesBackToSettings() {
		// Opened with Path "Setting", closing help finishes it without starting anything, so
		// control returns to whichever screen opened it.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), HelpActivity.class).putExtra("Path", "Setting");
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class, i).setup().get();
		help.findViewById(R.id.btn_close).performClick();
		assertTrue(help.isFinishing());
		assertNull(Phone.next());
	}

	private static void fling(Activity a, float velocityX) {
		// The tests vary only velocityX; start and end are the same down event at 300,300.
		MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 300, 0);
		((HelpActivity) a).onFling(down, down, velocityX, 0);
	}

	@Test
	public void startMenuRowsAndSettingsOpenTheirPages() {
		// The first launch uses up the help screen, so the second one reaches the start menu.
		launch();
		EntranceActivity menu = (EntranceActivity) launch();
		ListView rows = menu.findViewById(R.id.lv_entrance_list);
		assertEquals(4, rows.getAdapter().getCount());
		click(rows, 2);
		// Row 2 opens MainActivity with the local SD page as its embedded tab.
		MainActivity main = (MainActivity) Phone.next();
		assertTrue(main.getLocalActivityManager().getCurrentActivity() instanceof LocalSDActivity);

		menu = Robolectric.buildActivity(EntranceActivity.class).setup().get();
		menu.findViewById(R.id.btn_Settings).performClick();
		// The settings button asks MainActivity for page 4 through the select_page extra.
		assertEquals(4, shadowOf(menu).getNextStartedActivity().getIntExtra("select_page", -1));

		menu = Robolectric.buildActivity(EntranceActivity.class).setup().get();
		click(menu.findViewById(R.id.lv_entrance_list), 1);
		// Row 1 starts nothing at once; only after 4000 ms of main-looper time does it ask for
		// page 1, so its start is posted with a delay.
		assertNull(shadowOf(menu).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
		assertEquals(1, shadowOf(menu).getNextStartedActivity().getIntExtra("select_page", -1));
	}

	@Test
	public void tabsSwitchPagesAndBackLeavesToTheStartMenu() {
		MainActivity main = open(MainActivity.pageWiFiSD);
		main.findViewById(R.id.ib_LocalSD).performClick();
		// Back while the switch is still pending is swallowed
		assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		// The page switch is posted to the main looper, so each tab click needs an idle before the
		// current tab changes.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.getLocalActivityManager().getCurrentActivity() instanceof LocalSDActivity);
		main.findViewById(R.id.ib_GPSRecord).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.getLocalActivityManager().getCurrentActivity() instanceof GPSRecordActivity);
		main.findViewById(R.id.ib_settings).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.getLocalActivityManager().getCurrentActivity() instanceof SettingsActivity);
		// Back with no switch pending leaves MainActivity for the start menu.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(Phone.next() instanceof EntranceActivity);
	}

	@Test
	public void cameraPageIsTheDefaultAndOpensWithoutADevice() {
		// With no select_page extra, MainActivity opens the camera page, which sets up even though
		// no camera was started.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(main.getLocalActivityManager().getCurrentActivity() instanceof com.brarovex.dcasst2.Camera.CameraActivity);
		main.findViewById(R.id.ib_LocalSD).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.getLocalActivityManager().getCurrentActivity() instanceof LocalSDActivity);
	}

	@Test
	public void redirectPreferenceIsUsedOnceThenCleared() {
		MainActivity main = open(MainActivity.pageLocalSD);
		Context c = RuntimeEnvironment.getApplication();
		// no_3g_goto names a page to go to when a result arrives; the test expects it to be read
		// once and reset to -1.
		c.getSharedPreferences("no_3g", Context.MODE_PRIVATE).edit().putInt("no_3g_goto", MainActivity.pageSettings).commit();
		// The request must be registered first, so that receiveResult has a request code,
		// pageLocalSD, to answer.
		main.startActivityForResult(new Intent(main, SNSShare.class), MainActivity.pageLocalSD);
		shadowOf(main).receiveResult(new Intent(main, SNSShare.class), Activity.RESULT_OK, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(-1, c.getSharedPreferences("no_3g", Context.MODE_PRIVATE).getInt("no_3g_goto", 0));
		assertTrue(main.getLocalActivityManager().getCurrentActivity() instanceof SettingsActivity);
	}

	private static void click(ListView rows, int row) {
		// Items are clicked with the adapter's view for the row, and with the row index as both
		// position and id.
		rows.performItemClick(rows.getAdapter().getView(row, null, rows), row, row);
	}

	private static MainActivity open(int page) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("select_page", page);
		return Robolectric.buildActivity(MainActivity.class, i).setup().get();
	}
}
