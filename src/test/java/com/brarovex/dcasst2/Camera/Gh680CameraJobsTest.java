package com.brarovex.dcasst2.Camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;

import com.brarovex.dcasst2.AppRunner;
import com.brarovex.dcasst2.MainActivity;
import com.brarovex.dcasst2.Phone;
import com.brarovex.dcasst2.R;
import com.brarovex.dcasst2.common.ApplicationHelper;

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

import java.lang.reflect.Proxy;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.StandInCamera;

/** J5-J13 for a GH680 camera, against the stand-in camera on loopback. */
@RunWith(AppRunner.class)
public class Gh680CameraJobsTest {
	static final String SSID = "BenQ_GH680_00:11:22:33";
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	StandInCamera cam;

	@Before
	public void setUp() throws Exception {
		System.setProperty("java.awt.headless", "true");
		org.robolectric.shadows.ShadowLog.stream = System.out;
		Phone.boot();
		shareWifiManager();
		cam = new StandInCamera(tmp.newFolder("cam"), "127.0.0.1");
		cam.start();
	}

	@After
	public void tearDown() {
		cam.stop();
		((ApplicationHelper) RuntimeEnvironment.getApplication()).setWiFi_Function(null);
	}

	/** Every activity gets the application's WifiManager, the one Phone.wifi sets (SDK 35 makes one per context). */
	static void shareWifiManager() {
		Application app = RuntimeEnvironment.getApplication();
		Object wm = app.getSystemService(Context.WIFI_SERVICE);
		app.registerActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks) Proxy.newProxyInstance(app.getClassLoader(),
				new Class<?>[] { Application.ActivityLifecycleCallbacks.class }, (p, m, a) -> {
					if (m.getName().equals("onActivityPreCreated"))
						((ShadowContextImpl) Shadow.extract(((Activity) a[0]).getBaseContext())).setSystemService(Context.WIFI_SERVICE, wm);
					return null;
				}));
	}

	static void waitFor(String what, BooleanSupplier c) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!c.getAsBoolean()) {
			assertTrue("timed out: " + what, System.currentTimeMillis() < end);
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}

	static MainActivity open(int page) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("select_page", page);
		return Robolectric.buildActivity(MainActivity.class, i).setup().get();
	}

	@Test
	public void connectAllowAndLiveView() throws Exception {
		Phone.wifi(SSID);
		MainActivity main = open(MainActivity.pageCamera);
		CameraActivity c = (CameraActivity) main.getLocalActivityManager().getCurrentActivity();
		waitFor("controls", () -> c.btnCapture != null && c.btnCapture.isEnabled());
		waitFor("frame", () -> c.ivShow.getDrawable() instanceof BitmapDrawable);
		System.out.println("SCREEN " + Phone.screen(main));
	}
}
