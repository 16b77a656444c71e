package com.main.Wifi.PTPIP_Structure;

/**
 * Start and end times are long milliseconds; each separator is a single char.
 */
public class PtpObjectProperty {
    public String tag;          // 標籤
    public int labelLength;     // 標籤長度
    public String label;        // 標籤
    public long startMillis;      // 起始時間毫秒
    public char dateSeparator;  // 日期分隔字元
    public char timeSeparator;  // 時間分隔字元
    public char zoneMarker;     // 時區標記
    public int sequenceNumber;  // 序列編號
    public int tagLength;       // 標籤長度
    public long endMillis;       // 結束時間毫秒
}
