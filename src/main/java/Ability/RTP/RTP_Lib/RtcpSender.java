package Ability.RTP.RTP_Lib;

import Ability.RTP.RTP_Function.RtspClient;
import Ability.RTP.RTP_Structure.RtspSession;

import android.os.Build;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * Builds one compound report, a receiver report followed by a source description, in the session's
 * 64-byte buffer and sends it over UDP.
 */
public class RtcpSender {

	private static final String TAG = "B_S_U";
	
	public void release(){
	}
	
	public boolean openSocket(RtspSession session){
		try {
			// Binds clientRtpPort+1, because RTP_Lib.setup binds the receive socket to
			// clientRtpPort itself.
			session.rtcpSocket = new DatagramSocket(session.clientRtpPort+1);
			RtspClient.Log(TAG, "B_P_K open success",2);
		} catch (SocketException e) {
			RtspClient.Log(TAG, "B_P_K open fail",2);
			e.printStackTrace();
			return false;
		}
		session.rtcpBuffer = new byte[RtcpConstants.MAX_SIZE_UNITS];
		InetAddress inetAddress;
		try {
			inetAddress = InetAddress.getByName(session.serverAddress);
		} catch (UnknownHostException e) {
			e.printStackTrace();
			return false;
		}
		
		// Reports go to serverAddress on port serverRtpPort+1. The packet wraps the whole buffer,
		// and its length is trimmed on each send.
		session.rtcpPacket = new DatagramPacket(session.rtcpBuffer, RtcpConstants.MAX_SIZE_UNITS, inetAddress, session.serverRtpPort+1);
		
		return true;
	}
	
	public void closeSocket(RtspSession session) {
		if (session.rtcpSocket != null) {
			session.rtcpSocket.close();
		}
	}
	
	/**
	 * Order matters: the receiver report must be built first, because the source description is
	 * written at the offset where it ends. Returns false only when the send throws.
	 */
	public boolean sendReport(RtspSession session) {
		int packetSize = 0;
		boolean sent = true;

		RtspClient.Log(TAG, "B_T_A start",1);
		
		packetSize = buildPacket(RtcpConstants.RR_PACKET_TYPE, packetSize, session);	
		packetSize = buildPacket(RtcpConstants.SDES_PACKET_TYPE, packetSize, session);
		
		// Sends only the bytes written this round, not all 64.
		session.rtcpPacket.setLength(packetSize);

		try {
			session.rtcpSocket.send(session.rtcpPacket);
			RtspClient.Log(TAG, "B_T_A success",1);
		} catch (IOException e) {
			RtspClient.Log(TAG, "B_T_A fail",1);
			e.printStackTrace();
			sent = false;
		}

		return sent;
	}

	private int buildPacket(int PacketType, int offset, RtspSession session) {
		String deviceName = null;
		int nextOffset = offset;

		//V_P_RC
		int tempValue =0;
		// Top two bits come from version, low bits hold a count of 1; for example, version 2
		// gives 0x81.
		tempValue |= (session.streamInfo.track.version & 3)<<6 |RtcpConstants.ONE;

		nextOffset = writeBigEndian(session.rtcpBuffer, nextOffset, 1, tempValue);
		//PacketType
		nextOffset = writeBigEndian(session.rtcpBuffer, nextOffset, 1, PacketType);

		if (PacketType == RtcpConstants.RR_PACKET_TYPE) {
			// Length in 32-bit words minus one: the 32-byte report gives 32/4 - 1 = 7.
			nextOffset = writeBigEndian(session.rtcpBuffer, nextOffset, 2, (1+6));
			nextOffset = writeBigEndian(session.rtcpBuffer, nextOffset, 4, session.ID);
			RtspClient.Log(TAG, "B_Q_K:"+session.streamInfo.track.ssrc,3);
			nextOffset = writeBigEndian(session.rtcpBuffer, nextOffset, 4, session.streamInfo.track.ssrc);
			// reportSequence holds sequenceNumber from the previous report. Zero is taken as the
			// first report, which sends fraction 0 and 0xFFFFFF.
			if (session.reportSequence == 0) {
				nextOffset = writeBigEndian(session.rtcpBuffer, nextOffset, 1, 0);
				nextOffset = writeBigEndian(session.rtcpBuffer, nextOffset, 3, 0xFFFFFF);
				// lostSinceReport counts gaps seen by the receive loop. It is added to the running
				// total and reset, so each report covers one interval.
				session.totalLost += session.lostSinceReport;
				session.lostSinceReport = 0;
				session.reportSequence = session.streamInfo.track.sequenceNumber;
			} else {
				if((session.streamInfo.track.sequenceNumber-session.reportSequence)>0)
					nextOffset = writeBigEndian(session.rtcpBuffer, nextOffset, 1, session.lostSinceReport*256/(session.streamInfo.track.sequenceNumber-session.reportSequence));
				else
					nextOffset = writeBigEndian(session.rtcpBuffer, nextOffset, 1, 0);
				session.totalLost += session.lostSinceReport;
				session.lostSinceReport = 0;
				// Only the low 24 bits of the running total fit.
				nextOffset = writeBigEndian(session.rtcpBuffer, nextOffset, 3, session.totalLost);
				session.reportSequence = session.streamInfo.track.sequenceNumber;
			}
			// sequenceCycles counts sequence wraps and sequenceNumber is the last 16-bit sequence number.
			nextOffset = writeBigEndian(session.rtcpBuffer, nextOffset, 2, session.sequenceCycles);
			nextOffset = writeBigEndian(session.rtcpBuffer, nextOffset, 2, session.streamInfo.track.sequenceNumber);
			RtspClient.Log(TAG, "Jitter:"+session.jitter,3);
			// Smoothed value kept by the receive loop.
			nextOffset = writeBigEndian(session.rtcpBuffer, nextOffset, 4, session.jitter);
			nextOffset = writeBigEndian(session.rtcpBuffer, nextOffset, 4, 0);
			nextOffset = writeBigEndian(session.rtcpBuffer, nextOffset, 4, 0);
		} else if (PacketType == RtcpConstants.SDES_PACKET_TYPE) {
			deviceName = Build.DEVICE;
			// The 18-character cap keeps single-byte names within the buffer: 32 + 32 = 64 of
			// 64 bytes.
			if (deviceName.length()>18 ) {
				deviceName = deviceName.substring(0, 18);
			}

			byte[] data = deviceName.getBytes();

			// For example, an 18-byte name gives (18+10)/4 = 7.
			nextOffset = writeBigEndian(session.rtcpBuffer, nextOffset, 2, (data.length+10)/4);
			nextOffset = writeBigEndian(session.rtcpBuffer, nextOffset, 4, session.ID);
			// Item type 1, then the name length in one byte.
			nextOffset = writeBigEndian(session.rtcpBuffer, nextOffset, 1, RtcpConstants.ONE);
			nextOffset = writeBigEndian(session.rtcpBuffer, nextOffset, 1, data.length);
			System.arraycopy(deviceName.getBytes(), 0,session.rtcpBuffer, nextOffset, data.length);
			nextOffset = nextOffset + data.length;
			// Zero bytes close the item list and pad the chunk to a 32-bit boundary.
			do {
				nextOffset = writeBigEndian(session.rtcpBuffer, nextOffset, 1, 0);
			} while ((nextOffset - offset) % 4 != 0);
		}
		RtspClient.Log(TAG, "A_F_H:"+nextOffset,3);
		return nextOffset;
	}
	
	/**
	 * Writes the low n bytes of value, most significant first, and drops higher bytes. For
	 * example, n=3 and 0x01020304 write 02 03 04. Returns the offset just past them.
	 */
	private int writeBigEndian(byte[] output, int offset, int n, int value) {
		for (int i=1; i<=n; i++) {
			output[offset+n-i] = (byte)(value & 255);
			value>>=8;
		}
		return offset+n;
	}
	
	private int writeBigEndian(byte[] output, int offset, int n, long value) {
		for (int i=1; i<=n; i++) {
			output[offset+n-i] = (byte)(value & 255);
			value>>=8;
		}
		return offset+n;
	}

	@SuppressWarnings("unused")
	private static String toHexString(byte buffer[]) throws Exception{
		String result = "";
		for(int i = 0;i<buffer.length;i++){
			result += Integer.toString( ( buffer[i] & 0xff ) + 0x100, 16).substring( 1 );
			result += " ";
		}
		return result;
	}
	
	
}
