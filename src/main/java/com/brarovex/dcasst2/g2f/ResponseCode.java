/*
 * Integer response codes the camera returns for operations, numbered one after another from 0x2000
 * to 0x2020; PTPIPFunction.WiFiPTPIPGetResponseCode hands back the client's last code as an int,
 * which callers compare against these constants.
 */
package com.brarovex.dcasst2.g2f;

/**
 * These are plain int constants, not an enum, so a code outside this set is still a valid int and
 * simply matches no name here.
 */
public class ResponseCode
{
	/**
	 * UNDEFINED sits at the base of the range with OK directly above it, so 0x2001 means success
	 * and every other listed value names a failure or condition.
	 */
	public static final int UNDEFINED							= 0x2000;
	public static final int OK 									= 0x2001;
	public static final int GENERAL_ERROR						= 0x2002;
	public static final int SESSION_NOT_OPEN					= 0x2003;
	public static final int INVALID_TRANSACTION_ID			= 0x2004;
	public static final int OPERATION_NOT_SUPPORTED			= 0x2005;
	public static final int PARAMETER_NOT_SUPPORTED			= 0x2006;
	public static final int INCOMPLETE_TRANSFER				= 0x2007;
	public static final int INVALID_STORAGE_ID					= 0x2008;
	public static final int INVALID_OBJECT_HANDLE				= 0x2009;
	public static final int DEVICE_PROP_NOT_SUPPORTED			= 0x200A;
	public static final int INVALID_OBJECT_FORMAT_CODE			= 0x200B;
	public static final int STORE_FULL							= 0x200C;
	public static final int OBJECT_WRITE_PROTECTED		 		= 0x200D;
	public static final int STORE_READ_ONLY					= 0x200E;
	public static final int ACCESS_DENIED						= 0x200F;
	public static final int NO_THUMBNAIL_PRESENT				= 0x2010;
	public static final int SELFTEST_FAILED				= 0x2011;
	public static final int PARTIAL_DELETION					= 0x2012;
	public static final int STORE_NOT_AVAILABLE				= 0x2013;
	public static final int SPECIFICATION_BY_FORMAT_UNSUPPORTED = 0x2014;
	public static final int NO_VALID_OBJECTINFO				= 0x2015;
	public static final int INVALID_CODE_FORMAT				= 0x2016;
	public static final int UNKNOWN_VENDER_CODE				= 0x2017;
	public static final int CAPTURE_ALREADY_TERMINATED			= 0x2018;
	public static final int DEVICE_BUSY						= 0x2019;
	public static final int INVALID_PARENT_OBJECT				= 0x201A;
	public static final int INVALID_DEVICE_PROP_FORMAT			= 0x201B;
	public static final int INVALID_DEVICE_PROP_VALUE			= 0x201C;
	public static final int INVALID_PARAMETER					= 0x201D;
	public static final int SESSION_ALREADY_OPEN				= 0x201E;
	public static final int TRANSACTION_CANCELLED				= 0x201F;
	public static final int SPECIFICATION_OF_DESTINATION_UNSUPPORTED = 0x2020;
	
}
