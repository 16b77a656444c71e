package com.main.Wifi.PTPIP_Structure;

import android.util.Log;

/**
 * Mutable camera state. magicHeader and magicFooter start as 2 bytes and buffer as 11 bytes.
 */
public class PtpCameraState {
    public int packetType;
    public  int packetLength;
    public int responseCode;
    public int dataPhase;
    public int transactionId;

    public int sessionId;       // 封包中的Session ID
    public int opCode;          // 操作碼
    public int dataOffset;      // 資料偏移量
    public int paramCount;      // 參數數量
    public int param1;          // 第一個參數
    public int param2;          // 第二個參數
    public int param3;          // 第三個參數
    public int param4;          // 第四個參數
    public byte[] magicHeader = new byte[2];    // 魔術標頭
    public byte[] magicFooter = new byte[2];    // 魔術結尾
    public byte   status;         // 狀態或錯誤代碼
    public int     dataLength;        // 資料長度
    public byte[] buffer = new byte[11];            // 資料緩衝區
    public int    batteryLevel;      // 電池電量
    public int    pixelWidth;        // 像素寬度
    public int    pixelHeight;       // 像素高度

    public int remaining;
    public int bufferSize;
    public int pictureCount;

    public double latitude = 0;     // 緯度
	public double longitude = 0;    // 經度
	public double altitude = 0;     // 海拔
	public long timestamp = 0;     // 時間戳記
    public int  flashMode;
    public boolean connected = true;      // 相機連接狀態
	public boolean busy = false;

	/**
	 * Writes one value per line at error level, showing only the first byte of the header and
	 * footer. buffer must hold at least 11 bytes, or the loop throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public void debug(){
		Log.e("android camera","B_G_D: "+  (char) magicHeader[0]);
		Log.e("android camera","B_G_F: "+  packetLength);
		Log.e("android camera","B_G_H: "+  transactionId);
		Log.e("android camera","B_G_J: "+  opCode);
		Log.e("android camera","B_G_E: "+  (char) magicFooter[0]);
		Log.e("android camera","B_G_L: "+  responseCode);
		Log.e("android camera","B_G_N: "+   param1);
		Log.e("android camera","B_G_P: "+   param3);
		Log.e("android camera","B_G_R: "+   status);
		Log.e("android camera","B_G_S: "+   dataLength);
		for(int i = 0; i < 11;i++) {
			Log.e("android camera", "B_G_U: " + (char) buffer[i]);
		}
		Log.e("android camera","B_G_V: "+   remaining);
		Log.e("android camera","B_G_X: "+   pixelHeight);
		Log.e("android camera","B_G_Z: "+   pictureCount);
	}
}
