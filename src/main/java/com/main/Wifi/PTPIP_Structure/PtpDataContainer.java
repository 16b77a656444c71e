package com.main.Wifi.PTPIP_Structure;

/**
 * As commented, length counts only the valid bytes, so data may be longer.
 */
public class PtpDataContainer {
    public int length;          // 緩衝區中有效資料長度
    public int type;            // 封包類型
    public long sequence;       // 序列編號
    public byte[] data;
    public int transactionId;
}
