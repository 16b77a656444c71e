package com.brarovex.dcasst2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.net.InetAddress;

/** What the phone does around the app: flags, storage, Wi-Fi, starting activities, reading the screen. */
public class Phone {
	/** Turns the SDK sandbox flags off (LocalActivityManager needs it) and gives the storage a size. */
	public static void boot() throws Exception {
		java.lang.reflect.Field f = com.android.sdksandbox.flags.Flags.class.getDeclaredField("FEATURE_FLAGS");
		f.setAccessible(true);
		f.set(null, Proxy.newProxyInstance(Phone.class.getClassLoader(), new Class<?>[] { com.android.sdksandbox.flags.FeatureFlags.class },
				(p, m, a) -> m.getReturnType() == boolean.class ? false : null));
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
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
