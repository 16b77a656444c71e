/*
 * Reacts to a broadcast by setting MainActivity's static GPS-notify flag and opening MainActivity
 * with a "fromGPSNotify" extra. FLAG_ACTIVITY_NEW_TASK is needed because the start comes from the
 * application context, not an activity.
 */
package com.brarovex.dcasst2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class GPSNotifyReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
        Log.e("MainActivity", "GPSNotifyReceiver !");
		
        MainActivity.setIsFromGPSNotify(true);
        Intent intent2 = new Intent(context.getApplicationContext(), MainActivity.class);
        intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent2.putExtra("fromGPSNotify", true);
        context.getApplicationContext().startActivity(intent2);		
	}

}
