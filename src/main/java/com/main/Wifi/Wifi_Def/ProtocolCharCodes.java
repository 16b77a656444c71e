/*
 * Char constants named after ASCII codes: control characters from NUL (0x00) to DC3 (0x13),
 * printable ones such as space, the digits 0 and 1 and the letters P and p, plus 0x80, 0x90, 0xFA
 * and 0xFB above the seven-bit range. A Java byte holding 0xFA is -6, so it equals UpperCodeFA
 * only after masking with 0xFF.
 */
package com.main.Wifi.Wifi_Def;

public class ProtocolCharCodes {

    public static final char UpperCodeFA = 0xFA;
    public static final char UpperCodeFB = 0xFB;
    public static final char NullCode = 0x0000;
    public static final char SohCode = 0x0001;
    public static final char StxCode = 0x0002;
    public static final char EtxCode = 0x0003;
    public static final char EotCode = 0x0004;
    public static final char EnqCode = 0x0005;
    public static final char AckCode = 0x0006;
    /**
     * Shift In is 0x0F, declared between ACK (0x06) and BEL (0x07), out of value order.
     */
    public static final char ShiftInCode = 0x000F;
    public static final char BellCode = 0x0007;
    public static final char BackspaceCode = 0x0008;
    public static final char TabCode = 0x0009;
    public static final char DleCode = 0x0010;
    public static final char Dc1Code = 0x0011;
    public static final char Dc2Code = 0x0012;
    public static final char Dc3Code = 0x0013;
    public static final char SpaceCode = 0x0020;
    public static final char ExclamationCode = 0x0021;
    public static final char QuoteCode = 0x0022;
    public static final char HashCode = 0x0023;
    public static final char DollarCode = 0x0024;
    public static final char PercentCode = 0x0025;
    public static final char DigitZeroCode = 0x0030;
    public static final char DigitOneCode = 0x0031;
    public static final char UpperPCode = 0x0050;
    public static final char BacktickCode = 0x0060;
    public static final char LowerPCode = 0x0070;
    public static final char HighCode80 = 0x0080;
    public static final char HighCode90 = 0x0090;
}
