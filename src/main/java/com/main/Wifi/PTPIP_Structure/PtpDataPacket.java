/*
 * Holds a payload byte array and its length, with no behaviour.
 */
package com.main.Wifi.PTPIP_Structure;

public class PtpDataPacket {
    public int payloadLength;
    public byte[] payload;

}
