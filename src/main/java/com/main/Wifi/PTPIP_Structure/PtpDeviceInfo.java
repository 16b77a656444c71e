package com.main.Wifi.PTPIP_Structure;

/**
 * Plain public holder for device information, with no parsing or checks.
 */
public class PtpDeviceInfo {
    public int standardVersion;       // PTP版本號
    public int vendorExtensionId;     // 廠商擴展ID
    public int vendorExtensionVersion; // 廠商擴展版本
    public String vendorExtensionDesc; // 廠商擴展描述
    public int functionalMode;         // 功能模式
    public String manufacturer;        // 製造商字串
    public int model;                  // 型號
    public int deviceVersion;          // 裝置版本
    public int serialNumber;           // 序號
}
