/*
 * Holds one focus frame's corner coordinates and a bFocusSuccess value.
 */
package com.main.Wifi.PTPIP_Structure;

public class sFocusFrame {
	public int bFocusSuccess;
	public int TopLeftX;
	public int TopLeftY;
	public int BottomRightX;
	public int BottomRightY;
}
