/*
 * Tracks location through two Android listeners, one on the GPS provider and one on the network
 * provider. Each fix is converted by buildGpsData into a PtpCameraState with degree/minute/second
 * and date/time fields, and stored in gpsData. The fix is also offered as a pending GpxPoint,
 * which takeGpxPoint hands out once. setLocationManager must be called before startUpdates, and
 * stopUpdates removes the listeners that startUpdates created. The provider on/off callbacks keep
 * gpsEnabled and AGPSOn current.
 */
package com.main.GPS;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import com.main.Wifi.PTPIP_Structure.PtpCameraState;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class GpsTracker {
	private static final String TAG = "B_M_S";
	private static boolean logEnabled = true;

	private LocationManager locationManager;
	private LocationListener gpsListener;
    private LocationListener agpsListener;
	/**
	 * When a list is passed in it is the caller's own list. It is only read here, to derive
	 * trackCount.
	 */
	private ArrayList<GpxPoint> gpxPoints = null;
    private int trackCount = 0;

    PtpCameraState gpsData = null;
    GpxPoint gpxPoint = null;
    public boolean gpsEnabled = true;
    public boolean AGPSOn = true;

	public GpsTracker(ArrayList<GpxPoint> p) {
        gpsData = new PtpCameraState();
		if (p == null) {
			gpxPoints = new ArrayList<GpxPoint>();
            trackCount = 0;
		}
		else {
			gpxPoints = p;
            if (gpxPoints.size() == 0)
                trackCount = 0;
            else {
                GpxPoint pt = gpxPoints.get(gpxPoints.size() - 1);
                // New points continue after the last stored track. For example, a last point with
                // trackIndex 3 makes new points use 4; a null or empty list starts at 0.
                trackCount = pt.trackIndex + 1;
            }
		}
	}
	public static void Log(String msg) {
		if (logEnabled)
			Log.e(TAG, msg);
	}
    public void setLocationManager(LocationManager locM) {
        locationManager = locM;
    }
    public void startUpdates(long gpsInterval) {
        gpsListener = new GpsLocationListener();
        agpsListener = new AgpsLocationListener();
        // Both providers use the same interval and a minimum distance of 0, so updates are limited
        // by time only.
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, gpsInterval, 0, agpsListener);
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, gpsInterval, 0, gpsListener);
    }
    public void stopUpdates() {
        locationManager.removeUpdates(agpsListener);
        locationManager.removeUpdates(gpsListener);
    }

    // Returns the latest point and clears it
    public GpxPoint takeGpxPoint()
	{
		GpxPoint gpxPoint_temp = gpxPoint;
		gpxPoint = null;
		return gpxPoint_temp;
	}

    public static PtpCameraState buildGpsData(double Latitude, double Longitude, double Altitude, Long Time) {
        PtpCameraState gpsData = new PtpCameraState();
        gpsData.latitude = Latitude;
        gpsData.longitude = Longitude;
        gpsData.altitude = Altitude;
        gpsData.timestamp = Time;
        gpsData.busy = true;
        if (gpsData.latitude >= 0)
            gpsData.latitudeRef[0] = 'N';
        else
            gpsData.latitudeRef[0] = 'S';
        // The zero ends the one-letter reference string.
        gpsData.latitudeRef[1] = 0;
        if (gpsData.longitude >= 0)
            gpsData.longitudeRef[0] = 'E';
        else
            gpsData.longitudeRef[0] = 'W';
        gpsData.longitudeRef[1] = 0;
        // Latitude and longitude as degrees, minutes and seconds, each over a denominator of 1
        gpsData.latDegrees = (int)(gpsData.latitude);
        gpsData.latDegreesDenom = 1;
        // E.g. latitude 25.5 gives latDegrees 25, latMinutes 30, latSeconds 0; -25.5 gives -25,
        // -30, 0.
        gpsData.latMinutes = (int)(gpsData.latitude * 60 - gpsData.latDegrees * 60);
        gpsData.latMinutesDenom = 1;
        // Fractions of a second are dropped, because the cast truncates toward zero.
        gpsData.latSeconds = (int)((gpsData.latitude * 60 - gpsData.latDegrees * 60) * 60 - gpsData.latMinutes * 60);
        gpsData.latSecondsDenom = 1;
        gpsData.lonDegrees = (int)(gpsData.longitude);
        gpsData.lonDegreesDenom = 1;
        gpsData.lonMinutes = (int)(gpsData.longitude * 60 - gpsData.lonDegrees * 60);
        gpsData.lonMinutesDenom = 1;
        gpsData.lonSeconds = (int)((gpsData.longitude * 60 - gpsData.lonDegrees * 60) * 60 - gpsData.lonMinutes * 60);
        gpsData.lonSecondsDenom = 1;
        // altitudeRef is 0 whatever the sign. The value is truncated, so 12.9 m gives 12 and
        // negative altitudes stay negative.
        gpsData.altitudeRef = 0;
        gpsData.altitudeValue = (int)(gpsData.altitude);
        gpsData.altitudeDenom = 1;
        // The timestamp is formatted in the device's default time zone. Characters 0-7 hold the
        // date, 8 is 'T', then 9-10 hold the hour, 11-12 the minute and 13-14 the second.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
        sdf.format(new Date(gpsData.timestamp));
        String timeS = sdf.format(new Date(gpsData.timestamp));
        Log.e("GPS", timeS);
        // Date as "yyyy:MM:dd" followed by a terminating zero
        gpsData.dateStamp[0] = (byte)timeS.charAt(0);
        gpsData.dateStamp[1] = (byte)timeS.charAt(1);
        gpsData.dateStamp[2] = (byte)timeS.charAt(2);
        gpsData.dateStamp[3] = (byte)timeS.charAt(3);
        gpsData.dateStamp[4] = ':';
        gpsData.dateStamp[5] = (byte)timeS.charAt(4);
        gpsData.dateStamp[6] = (byte)timeS.charAt(5);
        gpsData.dateStamp[7] = ':';
        gpsData.dateStamp[8] = (byte)timeS.charAt(6);
        gpsData.dateStamp[9] = (byte)timeS.charAt(7);
        gpsData.dateStamp[10] = 0;
        gpsData.hour = Integer.parseInt(timeS.substring(9, 11));
        gpsData.hourDenom = 1;
        gpsData.minute = Integer.parseInt(timeS.substring(11, 13));
        gpsData.minuteDenom = 1;
        gpsData.second = Integer.parseInt(timeS.substring(13, 15));
        gpsData.secondDenom = 1;
        return gpsData;
    }



	public class GpsLocationListener implements LocationListener {
		@Override
		public void onLocationChanged(Location loc) {
			Log("on real gps LocationChanged!!");
            gpsEnabled = true;
            // A GPS fix always replaces any pending point.
            gpsData = buildGpsData(loc.getLatitude(), loc.getLongitude(), loc.getAltitude(), loc.getTime());
            gpxPoint = new GpxPoint(loc.getLongitude(), loc.getLatitude(), loc.getAltitude(), loc.getTime(), trackCount);
        }

		@Override
		public void onProviderDisabled(String provider) {
			gpsEnabled = false;
			Log("gps off");
		}
		@Override
		public void onProviderEnabled(String provider) {
			gpsEnabled = true;
			Log("gps on");
		}
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			Log("onStatusChanged!!");
		}
    }
    public  class AgpsLocationListener implements LocationListener {

        @Override
        public void onLocationChanged(Location loc) {
            Log("on wifi gps LocationChanged!!");
            AGPSOn = true;
            gpsData = buildGpsData(loc.getLatitude(), loc.getLongitude(), loc.getAltitude(), loc.getTime());
            // A network fix only fills an empty slot, so a pending GPS point is never overwritten
            // by it.
            if (gpxPoint == null)
                gpxPoint = new GpxPoint(loc.getLongitude(), loc.getLatitude(), loc.getAltitude(), loc.getTime(), trackCount);
        }
        @Override
        public void onProviderDisabled(String provider) {
            AGPSOn = false;
            Log("agps off");
        }
        @Override
        public void onProviderEnabled(String provider) {
            AGPSOn = true;
            Log("agps on");
        }
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            Log("onStatusChanged!!");
        }
    }
}
