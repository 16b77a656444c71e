/*
 * Holds a command packet's length, type, payload bytes and transaction id.
 */
package com.main.Wifi.PTPIP_Structure;

public class PtpCommand {
    public int length;
    public int type;
    public byte[] data;
    public int transactionId;
}
