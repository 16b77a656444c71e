package com.brarovex.dcasst2.WiFiSD;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.brarovex.dcasst2.AppRunner;
import com.brarovex.dcasst2.MainActivity;
import com.brarovex.dcasst2.Phone;
import com.brarovex.dcasst2.R;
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

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.StandInCamera;

/** J14-J17 on a Wi-Fi SD card: the stand-in card's HTTP on loopback, the phone on its SSID. */
@RunWith(AppRunner.class)
public class SdCardJobsTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private File folder;
	private StandInCamera card;
	private MainActivity main;
	private WiFiSDActivity sd;

	@Before
	public void setUp() throws Exception {
		Phone.boot();
		org.robolectric.shadows.ShadowLog.stream = System.out;
		folder = tmp.newFolder("card");
		File sub = new File(folder, "100TEST");
		sub.mkdirs();
		card = new StandInCamera(folder, "127.0.0.1");
		card.start();
		Files.copy(new File(folder, "IMG_0001.JPG").toPath(), new File(sub, "SUB_0001.JPG").toPath());
		Files.write(new File(folder, "notes.txt").toPath(), "not a photo".getBytes());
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
		openCard();
		GridView grid = sd.gvContentList;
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

	private void openCard() throws Exception {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("select_page", MainActivity.pageWiFiSD);
		main = Robolectric.buildActivity(MainActivity.class, i).setup().get();
		sd = (WiFiSDActivity) main.getLocalActivityManager().getCurrentActivity();
		waitFor(() -> sd.gvContentList.getAdapter() != null && sd.gvContentList.getAdapter().getCount() == 4 && sd.gvContentList.getChildCount() > 0);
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
