/*
 * Groups a list of sFocusFrame entries with count, size and memory-full fields.
 */
package com.main.Wifi.PTPIP_Structure;

import java.util.ArrayList;

public class sFocusInfo {
	public boolean bMemoryFull;
	public int NumberElements;
	public int width;
	public int height;
	public ArrayList<sFocusFrame> FocusFrames;
}
