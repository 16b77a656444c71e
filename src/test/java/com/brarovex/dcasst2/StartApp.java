package com.brarovex.dcasst2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;

import standin.StandInCamera;

/**
 * The start (README): boots the app from its launcher as the phone would, follows the screens it opens, prints the one shown.
 * -Dssid puts the phone on that Wi-Fi and starts the stand-in camera on 127.0.0.1; -Dpage=0..4 taps that start-menu entry.
 */
@RunWith(AppRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		Phone.boot();
		String ssid = System.getProperty("ssid"), page = System.getProperty("page");
		StandInCamera cam = ssid == null ? null : new StandInCamera(new File(System.getProperty("java.io.tmpdir"), "standin-photos"), "127.0.0.1");
		if (cam != null)
			cam.start();
		try {
			Phone.wifi(ssid);
			if (page != null)
				RuntimeEnvironment.getApplication().getSharedPreferences("first_time", Context.MODE_PRIVATE).edit().putInt("first_time_isfirst", 1).commit();
			Activity shown = Robolectric.buildActivity(Logo.class).setup().get();
			for (Activity a = shown; a != null; a = Phone.next())
				shown = a;
			if (page != null) {
				ListView rows = shown.findViewById(R.id.lv_entrance_list);
				int p = Integer.parseInt(page);
				if (p < 4)
					rows.performItemClick(rows.getAdapter().getView(p, null, rows), p, p);
				else
					shown.findViewById(R.id.btn_Settings).performClick();
				for (int i = 0; i < 40; i++) {
					Thread.sleep(200);
					shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
					for (Activity a = Phone.next(); a != null; a = Phone.next())
						shown = a;
				}
			}
			System.out.println("SCREEN " + Phone.screen(shown));
		} finally {
			if (cam != null)
				cam.stop();
		}
	}
}
