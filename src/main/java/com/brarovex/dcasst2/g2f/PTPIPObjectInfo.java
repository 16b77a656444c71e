/*
 * Plain data record for one object's metadata, which PTPIPFunction's browse calls return from the
 * client runnable; it has no logic.
 */
package com.brarovex.dcasst2.g2f;

public class PTPIPObjectInfo
{
	/**
	 * Handles are kept as raw 4-byte arrays, zero-filled until written, not as ints.
	 */
	public byte[] storageID = new byte[4];
	public byte[] objectHandle = new byte[4];
	public byte[] parentHandle = new byte[4];

	public int objectFormat;
	public int objectCompressedSize;

	public int thumbFormat;
	public int thumbCompressedSize;
	public int thumbPixWidth;
	public int thumbPixHeight;

	public int imagePixWidth;
	public int imagePixHeight;
	public int imageBitDepth;

	public String fileName = null;
	public String captureDate = null;
	public String modificationDate = null;
}
