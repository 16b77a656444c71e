/*
 * Holds the encode type, width and height that readRtspInfo decodes from the response parameters;
 * any field stays 0 when the parameters are too short.
 */
package com.main.Wifi.PTPIP_Structure;

public class sRtspInfo {
	public int EncodeType;
	public int width;
	public int height;
}
