/*
 * Lets the user start and stop the GPS recording service and shows the stored track as text. The
 * static SaveGPSRecordService.isRunning holds the running state: this page sets it itself and
 * reads it to label the button and to choose between start and stop. The Handler is registered
 * with the service only between onResume and onPause, so service messages redraw the list only
 * while the page is visible. onResume also redraws once to pick up points saved in the meantime.
 */
package com.brarovex.dcasst2.GPSRecord;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.brarovex.dcasst2.EntranceActivity;
import com.brarovex.dcasst2.MainActivity;
import com.brarovex.dcasst2.R;
import com.brarovex.dcasst2.common.CommonData;
import com.brarovex.dcasst2.common.MyDB;

/**
 * GPS tab page: starts and stops SaveGPSRecordService, lists the recorded track and clears it.
 * The track is read again whenever the service reports a new point.
 */
public class GPSRecordActivity extends Activity {
	private static final String TAG = "GPSRecordActivity";

	/** Nothing on this page waits, so Back always goes to backstep. */
	public boolean isStillWaiting = false;

	Button btnRecord, btnClear;
	TextView tvTrack;
	boolean isGooglePlayServiceExist;

	/**
	 * Both message kinds re-read the whole track from the database rather than adding a single
	 * point.
	 */
	private Handler mapHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SaveGPSRecordService.MAP_DRAW_ALL:
			case SaveGPSRecordService.MAP_DRAW_UPDATE:
				drawTrack();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gps_record);
		MainActivity.setMainButtonEnable(true);
		initMapMode();

		btnRecord = (Button) findViewById(R.id.btn_gps_record);
		btnClear = (Button) findViewById(R.id.btn_gps_clear);
		tvTrack = (TextView) findViewById(R.id.tv_gps_track);
		btnRecord.setOnClickListener(btnClickListener);
		btnClear.setOnClickListener(btnClickListener);
		// The flag outlives this activity, so a service still running from an earlier visit shows
		// as Stop.
		setRecordButton();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Results and the notification's new intent are handled by now, so the flag is cleared.
		MainActivity.setIsFromGPSNotify(false);
		SaveGPSRecordService.setHandler(mapHandler);
		setRecordButton();
		drawTrack();
	}

	@Override
	protected void onPause() {
		super.onPause();
		SaveGPSRecordService.setHandler(null);
	}

	/** The service reads this flag: true stores device coordinates, false goes through Baidu. */
	private void initMapMode() {
		try {
			// getPackageInfo throws NameNotFoundException when the package is not installed, and
			// that is the only path that sets false.
			getPackageManager().getPackageInfo(CommonData.GOOGLE_PLAT_SERVICE_PACKAGE_NAME, 0);
			isGooglePlayServiceExist = true;
		} catch (PackageManager.NameNotFoundException e) {
			isGooglePlayServiceExist = false;
		}
		SharedPreferences spMapMode = getSharedPreferences("mapMode", Context.MODE_PRIVATE);
		// commit writes before it returns, so the value is stored before a recording can be
		// started from this page.
		spMapMode.edit().putBoolean("isGooglePlayServiceExist", isGooglePlayServiceExist).commit();
		Log.i(TAG, "initMapMode(), isGooglePlayServiceExist = " + isGooglePlayServiceExist);
	}

	private View.OnClickListener btnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			if (id == R.id.btn_gps_record) {
				if (SaveGPSRecordService.isRunning) {
					stopRecord();
				} else {
					startRecord();
				}
			} else if (id == R.id.btn_gps_clear) {
				// The track is redrawn at once instead of waiting for a service message, which may
				// never come while recording is off.
				MyDB.getUserDB(getApplicationContext()).deleteFromGPSRecord();
				drawTrack();
			}
		}
	};

	private boolean isProviderEnabled() {
		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Either the GPS provider or the network provider is enough to allow a start.
		return lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
				|| lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	/** With no provider on, the location settings open first and handleActivityResult checks again. */
	private void startRecord() {
		if (isProviderEnabled()) {
			startService(new Intent(this, SaveGPSRecordService.class));
			// The flag is set as soon as the start is requested, not when the service reports that
			// it is running.
			SaveGPSRecordService.isRunning = true;
			setRecordButton();
		} else {
			// The request is made through the parent activity, so the result arrives there and
			// reaches this page only through handleActivityResult.
			getParent().startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
					MainActivity.INTENT_LOCATION_SOURCE_REQUEST_CODE);
		}
	}

	private void stopRecord() {
		stopService(new Intent(this, SaveGPSRecordService.class));
		SaveGPSRecordService.isRunning = false;
		setRecordButton();
	}

	private void setRecordButton() {
		btnRecord.setText(SaveGPSRecordService.isRunning ? R.string.text_gps_stop : R.string.text_gps_start);
	}

	/** One line per point, latitude then longitude, in the columns the map mode uses. */
	private void drawTrack() {
		StringBuilder sb = new StringBuilder();
		Cursor cursor = null;
		try {
			MyDB db = MyDB.getUserDB(getApplicationContext());
			cursor = isGooglePlayServiceExist ? db.queryForGoogleDrawline() : db.queryForBaiduDrawline();
			sb.append(getString(R.string.text_gps_points, cursor.getCount()));
			while (cursor.moveToNext()) {
				sb.append("\n").append(cursor.getString(2)).append(", ").append(cursor.getString(1));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		tvTrack.setText(sb.toString());
	}

	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(TAG, "handleActivityResult(), requestCode = " + requestCode);
		// If the user comes back with every provider still off, nothing starts and no message is
		// shown.
		if (requestCode == MainActivity.INTENT_LOCATION_SOURCE_REQUEST_CODE && isProviderEnabled()) {
			startRecord();
		}
	}

	public void cancelWaiting() {
	}

	public void backstep() {
		// Back leaves this page for EntranceActivity and finishes it, rather than returning to the
		// screen shown before.
		Intent i = new Intent(this, EntranceActivity.class);
		startActivity(i);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			backstep();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
