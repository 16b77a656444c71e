package com.main.Wifi.PTPIP_Structure;

/**
 * Field holder only; no byte order or parsing is defined here.
 */
public class PtpContainerHeader {
    public int length;
    public int type;
    public long offset;
    public long totalLength;
    public int operationCode;
    public long position;
    public char flag;
    public int transactionId;
}
