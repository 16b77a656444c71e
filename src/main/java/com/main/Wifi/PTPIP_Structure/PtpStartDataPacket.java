/*
 * Holds a start-data packet's header fields and its 64-bit total data length.
 */
package com.main.Wifi.PTPIP_Structure;

public class PtpStartDataPacket {
    public int length;
    public int type;
    public long u64TotalDataLength;
    public int transactionId;
}
