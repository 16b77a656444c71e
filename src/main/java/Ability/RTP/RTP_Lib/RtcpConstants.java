/*
 * Holds RTCP packet type codes, the literals one and zero, and the report buffer size.
 */
package Ability.RTP.RTP_Lib;

public class RtcpConstants
{
	public final static int ZERO = 0;
	public final static int ONE = 1;
	public final static int RR_PACKET_TYPE = 201;
	public final static int SDES_PACKET_TYPE = 202;
	public final static int MAX_SIZE_UNITS = 64;
}
