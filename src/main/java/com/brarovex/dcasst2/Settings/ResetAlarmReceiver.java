/*
 * Runs when its broadcast arrives and sets an alarm for one hour after the last upload. It reads
 * the saved login info through UploadDB and, only when is_upload_open is 1 and a last upload time
 * is stored, schedules a one-shot RTC_WAKEUP broadcast to AlarmReceiver. getUserInfo opens the
 * database via initDB, reads it and closes it in a finally block. On any error it returns an empty
 * map, so onReceive does nothing.
 */
package com.brarovex.dcasst2.Settings;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.brarovex.dcasst2.common.UploadDB;

import java.util.HashMap;

public class ResetAlarmReceiver extends BroadcastReceiver{
	private static final String TAG = "ResetAlarmReceiver";
	private Context mContext;
	private UploadDB mUploadDB = null;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i(TAG, "onReceive()");
		mContext = context;
		
		HashMap<String, Object> hMap = getUserInfo(); // 取得最後一次登入後的登入資訊
		
		if(hMap.size() > 0 && Integer.parseInt(hMap.get("is_upload_open").toString()) == 1){
			
			// 只有在已有最後上傳時間時才重新設定鬧鐘
			long setAlarmMillis = 0;
			long lastUpdateMillis = Long.parseLong(hMap.get("last_update_time").toString());
			long currentMillis = System.currentTimeMillis();
			
			if (lastUpdateMillis > 0) {
				// Example: last upload at 10:00 and now 11:30 gives 12:30; now 10:20 gives 11:00,
				// so the alarm time is never in the past.
				if (currentMillis >= lastUpdateMillis + 60*60*1000) {
					setAlarmMillis = currentMillis + 60*60*1000;
				} else {
					setAlarmMillis = lastUpdateMillis + 60*60*1000;
				}

				Intent intentAlarm = new Intent(mContext, AlarmReceiver.class);
				// FLAG_CANCEL_CURRENT cancels any existing PendingIntent with this request code
				// and intent before a new one is created.
				PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 43442, intentAlarm, PendingIntent.FLAG_CANCEL_CURRENT);
				AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
				// set alarm
				alarmManager.set(AlarmManager.RTC_WAKEUP, setAlarmMillis, pendingIntent);
			}
		}
	}
	
	private HashMap<String, Object> getUserInfo() {
		Log.i(TAG, "getUserInfo()");
		HashMap<String, Object> resultList = new HashMap<String, Object>();
		try {
			try {
				initDB();
				resultList = mUploadDB.getUserInfo();
			}  catch (Exception e) {
				e.printStackTrace();
				Log.e(TAG, "ERROR getUserInfo(), " + e.getClass() + " ," + e.getMessage());
			}
		} finally {
			if(mUploadDB != null)
				mUploadDB.close();
			}
		return resultList;
	}
	
	private void initDB() {
		mUploadDB = UploadDB.getUserDB(mContext.getApplicationContext());
	}
}
