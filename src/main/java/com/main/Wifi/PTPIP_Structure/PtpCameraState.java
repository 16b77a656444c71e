package com.main.Wifi.PTPIP_Structure;

import android.util.Log;

/**
 * One GPS fix as the camera's 104-byte GPS block holds it. latitudeRef and longitudeRef start as
 * 2 bytes and dateStamp as 11 bytes.
 */
public class PtpCameraState {
    public int latDegreesDenom;
    public  int latDegrees;
    public int lonDegrees;
    public int latMinutesDenom;
    public int latMinutes;

    public int latSecondsDenom; // denominator of latSeconds (1)
    public int latSeconds;      // latitude seconds
    public int altitudeDenom;   // denominator of altitudeValue (1)
    public int lonDegreesDenom; // denominator of lonDegrees (1)
    public int lonMinutes;      // longitude minutes
    public int lonMinutesDenom; // denominator of lonMinutes (1)
    public int lonSeconds;      // longitude seconds
    public int lonSecondsDenom; // denominator of lonSeconds (1)
    public byte[] latitudeRef = new byte[2];    // 'N' or 'S', then 0
    public byte[] longitudeRef = new byte[2];   // 'E' or 'W', then 0
    public byte   altitudeRef;    // altitude reference (0)
    public int     altitudeValue;     // whole metres of altitude
    public byte[] dateStamp = new byte[11];         // "yyyy:MM:dd" and a terminating zero
    public int    gpsCount;          // satellites or points left, the block's last value
    public int    hourDenom;         // denominator of hour (1)
    public int    minute;            // minute of the fix

    public int hour;
    public int minuteDenom;
    public int second;

    public double latitude = 0;     // 緯度
	public double longitude = 0;    // 經度
	public double altitude = 0;     // 海拔
	public long timestamp = 0;     // 時間戳記
    public int  secondDenom;
    public boolean connected = true;      // 相機連接狀態
	public boolean busy = false;

	/**
	 * Writes one value per line at error level, showing only the first byte of latitudeRef and
	 * longitudeRef. dateStamp must hold at least 11 bytes, or the loop throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public void debug(){
		Log.e("android camera","B_G_D: "+  (char) latitudeRef[0]);
		Log.e("android camera","B_G_F: "+  latDegrees);
		Log.e("android camera","B_G_H: "+  latMinutes);
		Log.e("android camera","B_G_J: "+  latSeconds);
		Log.e("android camera","B_G_E: "+  (char) longitudeRef[0]);
		Log.e("android camera","B_G_L: "+  lonDegrees);
		Log.e("android camera","B_G_N: "+   lonMinutes);
		Log.e("android camera","B_G_P: "+   lonSeconds);
		Log.e("android camera","B_G_R: "+   altitudeRef);
		Log.e("android camera","B_G_S: "+   altitudeValue);
		for(int i = 0; i < 11;i++) {
			Log.e("android camera", "B_G_U: " + (char) dateStamp[i]);
		}
		Log.e("android camera","B_G_V: "+   hour);
		Log.e("android camera","B_G_X: "+   minute);
		Log.e("android camera","B_G_Z: "+   second);
	}
}
