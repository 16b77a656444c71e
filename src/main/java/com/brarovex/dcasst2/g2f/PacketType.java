/*
 * Integer codes naming the packet kinds of the PTP/IP link, numbered one after another from 0x0001
 * to 0x000E with no gaps.
 */
package com.brarovex.dcasst2.g2f;

public class PacketType {

    	/**
    	 * Requests and their replies sit side by side, so each ack or response code is its request
    	 * code plus one, e.g. 0x0001 to 0x0002, 0x0006 to 0x0007, 0x000D to 0x000E.
    	 */
    	public static final int INIT_COMMAND_REQUEST_PACKET	= 0x0001;
    	public static final int INIT_COMMAND_ACK_PACKET	= 0x0002;
    	public static final int INIT_EVENT_REQUEST_PACKET	= 0x0003;
    	public static final int INIT_EVENT_ACK_PACKET		= 0x0004;
    	public static final int INIT_FAIL_PACKET			= 0x0005;
    	public static final int OPERATION_REQUEST_PACKET	= 0x0006;
    	public static final int OPERATION_RESPONSE_PACKET	= 0x0007;
    	public static final int EVENT_PACKET				= 0x0008;
    	public static final int START_DATA_PACKET			= 0x0009;
    	public static final int DATA_PACKET				= 0x000A;
    	public static final int CANCEL_PACKET				= 0x000B;
    	public static final int END_DATA_PACKET			= 0x000C;
    	public static final int PROBE_REQUEST_PACKET		= 0x000D;
    	public static final int PROBE_RESPONSE_PACKET		= 0x000E;
}
