package com.brarovex.dcasst2.g2f;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.brarovex.dcasst2.AppRunner;
import com.brarovex.dcasst2.MainActivity;
import com.brarovex.dcasst2.Phone;
import com.brarovex.dcasst2.R;
import com.brarovex.dcasst2.Camera.CameraActivity;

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
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.StandInCamera;

/** J5-J13 on the camera tab with a G2F camera (the stand-in camera on loopback). */
@RunWith(AppRunner.class)
public class G2fCameraJobsTest {
	static final String SSID = "BenQ_G2F_00:11:22:33:44:55";
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	StandInCamera cam;

	@Before
	public void setUp() throws Exception {
		ShadowLog.stream = System.out;
		Phone.boot();
		shareWifiManager();
		cam = new StandInCamera(tmp.newFolder("cam"), "127.0.0.1");
		cam.start();
	}

	@After
	public void tearDown() {
		cam.stop();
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

	static void await(String what, BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 20000;
		while (!cond.getAsBoolean()) {
			assertTrue("waiting for " + what, System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}

	static CameraActivity cameraTab() {
		Phone.wifi(SSID);
		Intent i = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("select_page", 0);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, i).setup().get();
		return (CameraActivity) main.getLocalActivityManager().getCurrentActivity();
	}

	@Test
	public void connectAllowAndLiveView() {
		CameraActivity c = cameraTab();
		await("live view", () -> c.findViewById(R.id.btn_Capture) != null && c.findViewById(R.id.btn_Capture).isEnabled());
		ImageView iv = c.findViewById(R.id.iv_show);
		await("frame", () -> iv.getDrawable() instanceof BitmapDrawable);
	}
}
