/*
 * Holds one recorded track point: longitude, latitude, elevation and time, plus the index of the
 * track it belongs to.
 */
package com.main.GPS;

public class GpxPoint {
	public double longitude;
	public double latitude;
	public double elevation;
	public long time;
	public int trackIndex;
	
	public GpxPoint(double Longitude, double Latitude, double Elevation, long Time, int trackCount) {
		longitude = Longitude;
		latitude = Latitude;
		elevation = Elevation;
		time = Time;
		trackIndex = trackCount;
	}

}
