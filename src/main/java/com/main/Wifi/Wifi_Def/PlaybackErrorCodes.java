/*
 * Char codes for playback results: NoErrorCode is zero, the numbered codes run 0x01 to 0x03 and
 * 0x10 to 0x17, ErrorCodeFA is 0xFA, and PLAYBACK_FILE_ERROR follows the run at 0x18.
 */
package com.main.Wifi.Wifi_Def;

public class PlaybackErrorCodes {

    public static final char NoErrorCode = 0x00;
    public static final char ErrorCode1 = 0x01;
    public static final char ErrorCode2 = 0x02;
    public static final char ErrorCode3 = 0x03;
    public static final char ErrorCodeFA = 0xFA;
    public static final char ErrorCode10 = 0x10;
    public static final char ErrorCode11 = 0x11;
    public static final char ErrorCode12 = 0x12;
    public static final char ErrorCode13 = 0x13;
    public static final char ErrorCode14 = 0x14;
    public static final char ErrorCode15 = 0x15;
    public static final char ErrorCode16 = 0x16;
    public static final char ErrorCode17 = 0x17;
    public static final char PLAYBACK_FILE_ERROR  = 0x18;
}
