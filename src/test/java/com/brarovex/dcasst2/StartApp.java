package com.brarovex.dcasst2;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The start (README): boots the app from its launcher as the phone would, follows the screens it opens, prints the one shown. */
@RunWith(AppRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		Phone.boot();
		Phone.wifi(System.getProperty("ssid"));
		Activity shown = org.robolectric.Robolectric.buildActivity(Logo.class).setup().get();
		for (Activity a = shown; a != null; a = Phone.next())
			shown = a;
		System.out.println("SCREEN " + Phone.screen(shown));
	}
}
