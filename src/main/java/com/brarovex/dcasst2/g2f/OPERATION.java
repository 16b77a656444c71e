/*
 * Names the 16-bit operation codes the package sends to the camera, held as short constants. The
 * 0x1000 block covers session, storage, object, capture and property requests. The 0x9xxx codes
 * cover cancel, download, S1, selected-object, quick-view and RTSP requests.
 */
package com.brarovex.dcasst2.g2f;

public class OPERATION {
	
	/**
	 * The block from 0x1000 to 0x101C fits in a positive short, so these constants need no cast.
	 */
	public final static short UNDEFINED = 0x1000;
	public final static short GET_DEVICE_INFO = 0x1001;
	public final static short OPEN_SESSION = 0x1002;
	public final static short CLOSE_SESSION = 0x1003;
	public final static short GET_STORAGE_IDs = 0x1004;
	public final static short GET_STORAGE_INFO = 0x1005;
	public final static short GET_NUM_OBJECTS = 0x1006;
	public final static short GET_OBJECT_HANDLES = 0x1007;
	public final static short GET_OBJECT_INFO = 0x1008;
	public final static short GET_OBJECT = 0x1009;
	public final static short GET_THUMB = 0x100A;
	public final static short DELETE_OBJECT = 0x100B;
	public final static short SEND_OBJECT_INFO = 0x100C;
	public final static short SEND_OBJECT = 0x100D;
	public final static short INITIATE_CAPTURE = 0x100E;
	public final static short FORMAT_STORE = 0x100F;
	public final static short RESET_DEVICE = 0x1010;
	public final static short SELF_TEST = 0x1011;
	public final static short SET_OBJECT_PROTECTION = 0x1012;
	public final static short POWER_DOWN = 0x1013;
	public final static short GET_DEVICE_PROP_DESC = 0x1014;
	public final static short GET_DEVICE_PROP_VALUE = 0x1015;
	public final static short SET_DEVICE_PROP_VALUE = 0x1016;
	public final static short RESET_DEVICE_PROP_VALUE = 0x1017;
	public final static short TERMINATE_OPEN_CAPTURE = 0x1018;
	public final static short MOVE_OBJECT = 0x1019;
	public final static short COPY_OBJECT = 0x101A;
	public final static short GET_PARTIAL_OBJECT = 0x101B;
	public final static short INITIATE_OPEN_CAPTURE = 0x101C;
	/**
	 * Codes from 0x8000 up overflow a short and are cast, which makes them negative: (short)0x9031
	 * is 36913 − 65536 = −28623. Comparing one with a code read as an unsigned int therefore needs
	 * & 0xFFFF first, which gives 0x9031 again.
	 */
	public final static short CANCEL_OPERATION = (short)0x9031;
	public final static short COMPLETE_COMMAND = (short)0x9041;
	public final static short START_DOWNLOAD = (short)0x9040;
	
	public final static short INITIATE_S1 = (short)0x9011;
	public final static short RELEASE_S1 = (short)0x9012;
	public final static short GET_SELECTED_OBJECT_HANDLES = (short)0x9021;
	public final static short GET_QUICKVIEW_IMAGE_OBJECT = (short)0x901A;
	/**
	 * RTSP Operations
	 */
	public final static short GET_RTSP_INFO = (short)0x9001;
	/**
	 * The same cast applies here: (short)0x9002 is negative as a Java value but keeps the bit
	 * pattern 0x9002 in its 16 bits.
	 */
	public final static short PLAY_RTSP = (short)0x9002;
	public final static short STOP_RTSP = (short)0x9003;
	
}
