package com.main.Wifi.PTPIP_Structure;

/**
 * Pixel width and height, with no range checks.
 */
public class PtpSize {
    public int width;    // 寬度 (像素)
    public int height;   // 高度 (像素)
}
