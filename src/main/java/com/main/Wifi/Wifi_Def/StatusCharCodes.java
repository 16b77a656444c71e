/*
 * Char status codes: NoStatus is zero, StatusOne to StatusSix are 1 to 6, and the rest sit at the
 * top of the byte range, at 0xF0 and from 0xF9 to 0xFF except 0xFD. As chars these stay positive;
 * StatusFF is 255, while a byte holding 0xFF is -1.
 */
package com.main.Wifi.Wifi_Def;

public class StatusCharCodes {
    /*************************************************
     *
     * Status Code Constants
     *
     *************************************************/
    public static final char NoStatus = 0x00;
    public static final char StatusFB = 0xFB;
    public static final char StatusFC = 0xFC;
    public static final char StatusOne = 0x01;
    public static final char StatusTwo = 0x02;
    public static final char StatusThree = 0x03;
    public static final char StatusFour = 0x04;
    public static final char StatusFive = 0x05;
    public static final char StatusSix = 0x06;
    public static final char StatusF0 = 0xF0;
    public static final char StatusFF = 0xFF;
    public static final char StatusFE = 0xFE;
    public static final char StatusFA = 0xFA;
    public static final char StatusF9 = 0xF9;

}
