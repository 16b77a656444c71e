// Stand-in for the Baidu location SDK: one fix; unset values read Double.MIN_VALUE.
package com.baidu.location;

public class BDLocation {
	private double mLatitude = Double.MIN_VALUE;
	private double mLongitude = Double.MIN_VALUE;
	private double mAltitude = Double.MIN_VALUE;

	public double getLatitude() {
		return mLatitude;
	}

	public double getLongitude() {
		return mLongitude;
	}

	public double getAltitude() {
		return mAltitude;
	}

	public void setLatitude(double latitude) {
		mLatitude = latitude;
	}

	public void setLongitude(double longitude) {
		mLongitude = longitude;
	}

	public void setAltitude(double altitude) {
		mAltitude = altitude;
	}
}
