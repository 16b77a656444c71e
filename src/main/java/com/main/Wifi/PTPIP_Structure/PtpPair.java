/*
 * Holds a minimum and a maximum int, with no check relating them.
 */
package com.main.Wifi.PTPIP_Structure;

public class PtpPair {
    public int minValue;           // 最小值
    public int maxValue;           // 最大值
}
