/*
 * Holds a response packet's header fields, payload bytes and 16-bit response code.
 */
package com.main.Wifi.PTPIP_Structure;

public class PtpResponse {
    public int length;
    public int type;
    public byte[] data;
    public int transactionId;
    public char u16ResponseCode;
}
