package com.main.Wifi.PTPIP_Structure;

/**
 * length is the whole packet, its 12-byte header included; dataLength counts the payload bytes in data.
 */
public class PtpDataContainer {
    public int length;          // 封包長度 (含標頭)
    public int type;            // 封包類型
    public long dataLength;     // 有效資料長度
    public byte[] data;
    public int transactionId;
}
