// Stand-in for the Baidu location SDK: the options a LocationClient reads.
package com.baidu.location;

public class LocationClientOption {
	boolean mOpenGps;
	String mCoorType = "gcj02";
	int mScanSpan;

	public void setOpenGps(boolean openGps) {
		mOpenGps = openGps;
	}

	public void setCoorType(String coorType) {
		mCoorType = coorType;
	}

	public void setScanSpan(int scanSpan) {
		mScanSpan = scanSpan;
	}
}
