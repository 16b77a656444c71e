// Stand-in for the Baidu location SDK: hands Android LocationManager fixes on as BDLocations (no coordinate conversion).
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;

public class LocationClient {
	private final LocationManager mLocationManager;
	private final ArrayList<BDLocationListener> mListeners = new ArrayList<BDLocationListener>();
	private LocationClientOption mOption = new LocationClientOption();
	private boolean mStarted;

	private final LocationListener mLocationListener = new LocationListener() {
		public void onLocationChanged(Location location) {
			deliver(location);
		}

		public void onProviderDisabled(String provider) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};

	public LocationClient(Context context) {
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public void registerLocationListener(BDLocationListener listener) {
		mListeners.add(listener);
	}

	public void setLocOption(LocationClientOption option) {
		mOption = option;
	}

	public void start() {
		for (String provider : providers()) {
			// Scan span is used as the update interval in ms; Baidu treats spans under 1000 as one
			// fix, but here 0 means continuous updates.
			mLocationManager.requestLocationUpdates(provider, mOption.mScanSpan, 0, mLocationListener, Looper.getMainLooper());
		}
		mStarted = true;
	}

	/** 0 when a request was made, 1 when the client is not started. The newest last-known fix is handed on. */
	public int requestLocation() {
		if (!mStarted) {
			return 1;
		}
		Location best = null;
		for (String provider : providers()) {
			Location l = mLocationManager.getLastKnownLocation(provider);
			if (l != null && (best == null || l.getTime() > best.getTime())) {
				best = l;
			}
		}
		if (best != null) {
			deliver(best);
		}
		// Returns 0 even with no fix or listener; Baidu returns 2 without a listener and 6 when
		// asked too often.
		return 0;
	}

	public void stop() {
		mLocationManager.removeUpdates(mLocationListener);
		mStarted = false;
	}

	private ArrayList<String> providers() {
		ArrayList<String> result = new ArrayList<String>();
		if (mOption.mOpenGps && mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			result.add(LocationManager.GPS_PROVIDER);
		}
		if (mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			result.add(LocationManager.NETWORK_PROVIDER);
		}
		return result;
	}

	private void deliver(Location location) {
		BDLocation bd = new BDLocation();
		bd.setLatitude(location.getLatitude());
		bd.setLongitude(location.getLongitude());
		if (location.hasAltitude()) {
			bd.setAltitude(location.getAltitude());
		}
		for (BDLocationListener listener : new ArrayList<BDLocationListener>(mListeners)) {
			listener.onReceiveLocation(bd);
		}
	}
}
