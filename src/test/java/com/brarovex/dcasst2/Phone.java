package com.brarovex.dcasst2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brarovex.dcasst2.common.CommonData;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

/** What the phone does around the app: flags, storage, Wi-Fi, installed apps, starting activities, reading the screen, waiting. */
public class Phone {
	/**
	 * Turns the SDK sandbox flags off (LocalActivityManager needs it), gives the storage a size and empties the folder the
	 * app's paths were fixed to (CommonData, once per JVM). As on a phone, every activity gets the application's Wi-Fi and
	 * connectivity managers (SDK 35 makes them per context), and a started activity's extras are copied through a parcel.
	 */
	public static void boot() throws Exception {
		java.lang.reflect.Field f = com.android.sdksandbox.flags.Flags.class.getDeclaredField("FEATURE_FLAGS");
		f.setAccessible(true);
		f.set(null, Proxy.newProxyInstance(Phone.class.getClassLoader(), new Class<?>[] { com.android.sdksandbox.flags.FeatureFlags.class },
				(p, m, a) -> m.getReturnType() == boolean.class ? false : null));
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
		File files = new File(CommonData.IMAGE_ORIGIONAL_PATH);
		if (files.getPath().startsWith(new File(System.getProperty("java.io.tmpdir")).getPath()))
			empty(files);
		Application app = RuntimeEnvironment.getApplication();
		Object wm = app.getSystemService(Context.WIFI_SERVICE), cm = app.getSystemService(Context.CONNECTIVITY_SERVICE);
		app.registerActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks) Proxy.newProxyInstance(app.getClassLoader(),
				new Class<?>[] { Application.ActivityLifecycleCallbacks.class }, (p, m, a) -> {
					if (m.getName().equals("onActivityPreCreated")) {
						ShadowContextImpl c = Shadow.extract(((Activity) a[0]).getBaseContext());
						c.setSystemService(Context.WIFI_SERVICE, wm);
						c.setSystemService(Context.CONNECTIVITY_SERVICE, cm);
					}
					return null;
				}));
		((Instrumentation) ReflectionHelpers.callInstanceMethod(RuntimeEnvironment.getActivityThread(), "getInstrumentation"))
				.addMonitor(new Instrumentation.ActivityMonitor() {
					@Override
					public Instrumentation.ActivityResult onStartActivity(Intent intent) {
						Parcel p = Parcel.obtain();
						intent.writeToParcel(p, 0);
						p.setDataPosition(0);
						intent.replaceExtras(Intent.CREATOR.createFromParcel(p).getExtras());
						p.recycle();
						return null;
					}
				});
	}

	private static void empty(File dir) {
		File[] in = dir.listFiles();
		for (File f : in == null ? new File[0] : in) {
			empty(f);
			f.delete();
		}
	}

	/** Puts the phone on the Wi-Fi ssid (null: disconnected) and sends the broadcast the app listens for. */
	public static void wifi(String ssid) {
		Context c = RuntimeEnvironment.getApplication();
		WifiManager wm = (WifiManager) c.getSystemService(Context.WIFI_SERVICE);
		wm.setWifiEnabled(true);
		WifiInfo info = ShadowWifiInfo.newInstance();
		if (ssid != null) {
			shadowOf(info).setSSID(ssid);
			ReflectionHelpers.callInstanceMethod(info, "setInetAddress", ReflectionHelpers.ClassParameter.from(InetAddress.class, InetAddress.getLoopbackAddress()));
			shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
		}
		shadowOf(wm).setConnectionInfo(info);
		NetworkInfo ni = ShadowNetworkInfo.newInstance(ssid != null ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				1, 0, true, ssid != null ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		c.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, ni));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The access points the phone's next scan finds (the phone reports a scan only when it found some). */
	public static void scan(String... ssids) {
		WifiManager wm = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		shadowOf(wm).setScanResults(Arrays.stream(ssids)
				.map(s -> ShadowScanResult.newInstance(s, String.format("00:11:22:33:44:%02x", s.hashCode() & 0xff), "[WPA2-PSK]", -50, 2412))
				.collect(Collectors.toList()));
	}

	/** An app on the phone: package pkg, whose activity takes sent images. */
	public static ComponentName install(String pkg, String activity) {
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		PackageInfo p = new PackageInfo();
		p.packageName = pkg;
		p.applicationInfo = new ApplicationInfo();
		p.applicationInfo.packageName = pkg;
		p.applicationInfo.nonLocalizedLabel = "Share app";
		shadowOf(pm).installPackage(p);
		ComponentName c = new ComponentName(pkg, activity);
		IntentFilter f = IntentFilter.create(Intent.ACTION_SEND, "image/*");
		f.addAction(Intent.ACTION_SEND_MULTIPLE);
		f.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(pm).addActivityIfNotPresent(c);
		shadowOf(pm).addIntentFilterForActivity(c, f);
		return c;
	}

	/** Runs the main looper in step with the clock until cond holds (up to 20 s): the app's results come from real threads. */
	public static void waitFor(String what, BooleanSupplier cond) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out: " + what);
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}

	/** Starts the activity the last one asked for, as the phone would; null when none was asked for. */
	public static Activity next() {
		Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (i == null)
			return null;
		try {
			return Robolectric.buildActivity(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i).setup().get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The texts shown on an activity's screen, in view order. */
	public static String screen(Activity a) {
		StringBuilder sb = new StringBuilder(a.getClass().getSimpleName() + ":");
		texts(a.getWindow().getDecorView(), sb);
		return sb.toString();
	}

	/** The picture an image view shows, null when it shows none. */
	public static Bitmap shown(ImageView v) {
		return v.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) v.getDrawable()).getBitmap() : null;
	}

	/** Overwrites the photos with one colour, so that a picture shown of them can be told by it. */
	public static void paint(List<File> photos, int rgb) throws IOException {
		BufferedImage img = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 480; y++)
			for (int x = 0; x < 640; x++)
				img.setRGB(x, y, rgb);
		for (File f : photos)
			ImageIO.write(img, "jpg", f);
	}

	/** Whether two colours are alike, as far as JPEG keeps them. */
	public static boolean near(int argb, int rgb) {
		for (int shift = 0; shift <= 16; shift += 8)
			if (Math.abs((argb >> shift & 255) - (rgb >> shift & 255)) > 48)
				return false;
		return true;
	}

	private static void texts(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			sb.append(" [").append(((TextView) v).getText()).append(']');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				texts(((ViewGroup) v).getChildAt(i), sb);
	}
}
