package com.brarovex.dcasst2.g2f;

// define device property code
public class DevicePropertyCode {
	/**
	 * The 31 codes run without gaps from 0x5001 to 0x501F. All of them fit below 0x7FFF, so unlike
	 * the short constants in OPERATION they keep the same value when written as a 16-bit field.
	 */
	public final static int BATTERY_LEVEL = 0x5001;
	public final static int FUNCTIONAL_MODE = 0x5002;
	public final static int IMAGE_SIZE = 0x5003;
	public final static int COMPRESSION_SETTING = 0x5004;
	public final static int WHITE_BALANCE = 0x5005;
	public final static int RGB_GAIN = 0x5006;
	public final static int F_NUMBER = 0x5007;
	public final static int FOCAL_LENGTH = 0x5008;
	public final static int FOCUS_DISTANCE = 0x5009;
	public final static int FOCUS_MODE = 0x500A;
	public final static int EXPOSURE_METERING_MODE = 0x500B;
	public final static int FLASH_MODE = 0x500C;
	public final static int EXPOSURE_TIME = 0x500D;
	public final static int EXPOSURE_PROGRAM_MODE = 0x500E;
	public final static int EXPOSURE_INDEX = 0x500F;
	public final static int EXPOSURE_BIAS_COMPENSATION = 0x5010;
	public final static int DATE_TIME = 0x5011;
	public final static int CAPTURE_DELAY = 0x5012;
	public final static int STILL_CAPTURE_MODE = 0x5013;
	public final static int CONTRAST = 0x5014;
	public final static int SHARPNESS = 0x5015;
	public final static int DIGITAL_ZOOM = 0x5016;
	public final static int EFFECT_MODE = 0x5017;
	public final static int BURST_NUMBER = 0x5018;
	public final static int BURST_INTERVAL = 0x5019;
	public final static int TIME_LAPSE_NUMBER = 0x501A;
	public final static int TIME_LAPSE_INTERVAL = 0x501B;
	public final static int FOCUS_METERING_MODE = 0x501C;
	public final static int UPLOAD_URL = 0x501D;
	public final static int ARTIST = 0x501E;
	public final static int COPYRIGHT_INFO = 0x501F;
}
