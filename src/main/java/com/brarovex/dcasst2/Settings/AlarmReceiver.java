/*
 * Starts AutoUploadService each time this receiver gets a broadcast and logs the call; the service
 * does the rest of the work.
 */
package com.brarovex.dcasst2.Settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AlarmReceiver extends BroadcastReceiver{
	private static final String TAG = "AlarmReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i(TAG, "onReceive()");
		// the hourly alarm starts the next upload pass
		context.startService(new Intent(context, AutoUploadService.class));
	}
}
