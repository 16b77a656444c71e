package com.main.Wifi.PTPIP_Structure;

/**
 * Field holder for an outgoing operation request; no byte order or parsing is defined here.
 */
public class PtpContainerHeader {
    public int length;
    public int type;
    public long param1;
    public long param2;
    public int dataPhase;
    public long param3;
    public char opCode;
    public int transactionId;
}
