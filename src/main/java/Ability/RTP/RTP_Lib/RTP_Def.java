/*
 * Holds receiver state codes and byte sizes: RTP, UDP and JPEG header lengths, the largest packet,
 * and frame buffer capacity.
 */
package Ability.RTP.RTP_Lib;

public class RTP_Def {

	//receiver
	public final static int STATE_STOPPED = 0x00;
	public final static int STATE_RUNNING = 0x01;
	public final static int STATE_PAUSED = 0x02;
	public final static int MAX_PACKET_SIZE = 1448;
	public final static int RTP_HEADER_SIZE = 12;
	public final static int UDP_HEADER_SIZE = 8;
	public final static int JPEG_HEADER_SIZE = 132;
	public final static int FRAME_BUFFER_SIZE = 70*1024;
}
