/*
 * Char flag constants: off is 0x00, on is 0x01, and all sets every bit of the low byte (0xFF).
 */
package com.main.Wifi.Wifi_Def;

public class ModeFlagChars {

    /*************************************************
     *
     * Mode Flag Code Constants
     *
     *************************************************/
    public static final char FlagOff = 0x00;
    public static final char FlagOn = 0x01;
    public static final char FlagAll = 0xFF;
}
