/*
 * Receives RFC 2435 JPEG fragments over RTP on a UDP socket and rebuilds whole frames for display.
 * setup opens the RTP socket, allocates the packet and two frame buffers, and has RtcpSender open
 * its socket; startReceiving then runs receiveTask on a new thread. That thread tracks loss,
 * sequence wraps and jitter in the shared RtspSession, which RtcpSender reads when a receiver
 * report is due. It also announces finished frames through the session's UI handler. release stops
 * the loop and closes both sockets.
 */
package Ability.RTP.RTP_Lib;

import Ability.RTP.RTP_Def.PlayerStateCodes;
import Ability.RTP.RTP_Def.TaskFlags;
import Ability.RTP.RTP_Function.RtspClient;
import Ability.RTP.RTP_Lib.RFC2435.RFC2435;
import Ability.RTP.RTP_Structure.FrameBuffer;
import Ability.RTP.RTP_Structure.ParamSets;
import Ability.RTP.RTP_Structure.RtspSession;
import Ability.RTP.RTP_Structure.TrackState;
import Ability.RTP.RTP_Structure.VideoFormat;

import android.os.Message;
import android.os.SystemClock;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

public class RTP_Lib {
	
	private static final String TAG = "B_Q_U";
	private RtspSession session = null;
	private RtcpSender sender = null;
	
	public RTP_Lib() {
		sender = new RtcpSender();
	}
	
	/**
	 * Sets the stop state, then closes the sockets so a blocked receive fails and the thread
	 * returns. The join is skipped on the receive thread itself, which would otherwise wait on
	 * itself forever.
	 */
	public void release(){
		if(session!=null){
			session.receiveMode = RTP_Def.STATE_STOPPED;
			stopReceiving();
			if(session.receiveThread!=null && session.receiveThread!=Thread.currentThread()){
				try {
					session.receiveThread.join();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
			session = null;
		}
		if(sender!=null){
			sender.release();
			sender = null;
		}
	}
	
	/**
	 * Must run before startReceiving. Returns false if the RTP or RTCP socket cannot be opened or
	 * the server name cannot be resolved.
	 */
	public boolean setup(RtspSession session)
	{
		this.session = session;

		try {
			this.session.rtpSocket = new DatagramSocket(this.session.clientRtpPort);
			this.session.rtpSocket.setSoTimeout(RtspClient.TimeOutLimit);
			RtspClient.Log(TAG, "B_O_R open success",2);
		} catch (SocketException e) {
			RtspClient.Log(TAG, "B_O_R open fail",2);
			e.printStackTrace();
			return false;
		}
		this.session.rtpBuffer = new byte[RTP_Def.MAX_PACKET_SIZE];	
		this.session.rtpPacket = new DatagramPacket(this.session.rtpBuffer, RTP_Def.MAX_PACKET_SIZE);

		this.session.frameBuffers = new byte[2][RTP_Def.FRAME_BUFFER_SIZE];
		
		this.session.currentFrame = new FrameBuffer();
		this.session.streamInfo.track = new TrackState();
		this.session.streamInfo.videoFormat = new VideoFormat();
		this.session.streamInfo.paramSets = new ParamSets();

		return this.sender.openSocket(this.session);
	}

	public void stopReceiving() {
		RtspClient.Log(TAG, "B_S_G start",2);

		if (this.session != null) {
			if(this.session.rtpSocket!=null)
				this.session.rtpSocket.close();
			this.sender.closeSocket(this.session);
		}
		RtspClient.Log(TAG, "B_S_G end",2);

	}

	public void startReceiving() {
		RtspClient.Log(TAG, "B_S_I start",2);

		// STATE_STOPPED stops the loop, STATE_PAUSED pauses it with 50 ms polls, and any other
		// value keeps receiving.
		session.receiveMode = RTP_Def.STATE_RUNNING;
		session.receiveThread = new Thread(receiveTask);
		session.receiveThread.start();

		RtspClient.Log(TAG, "B_S_I end",2);
	}

	/**
	 * Used only to log gaps over one second. Because it starts at zero, the first pass logs the
	 * time since boot.
	 */
	long lastReceiveTime = 0;
	private Runnable receiveTask = new Runnable() {	
		@Override
		public void run() {
			// Counts packets since the last receiver report. Because the check comes before the
			// increment, a report goes out every 3001 packets.
			int sendReport = 0;
			while(session.receiveMode!=RTP_Def.STATE_STOPPED){
				while(session.receiveMode==RTP_Def.STATE_PAUSED){
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				if (sendReport > 3000){
					sender.sendReport(session);
					sendReport = 0;
				}

				try {
					long curTime = SystemClock.elapsedRealtime();
					if (curTime - lastReceiveTime > 1000) {
						RtspClient.Log(TAG, "receive gap:"+(curTime - lastReceiveTime),2);
					}
					lastReceiveTime = curTime;
					// receive shrinks the length to what arrived, so it is reset here; otherwise
					// one short packet would cap every later one.
					session.rtpPacket.setLength(RTP_Def.MAX_PACKET_SIZE);
					session.rtpSocket.receive(session.rtpPacket);
					long currentTime = SystemClock.elapsedRealtime();
					session.arrivalInterval = currentTime-session.lastPacketTime;
					session.lastPacketTime = currentTime;
				} catch (IOException e) {
					e.printStackTrace();
					// Any receive error, a timeout included, ends the thread after setting the
					// error state and the release flag.
					session.playerState = PlayerStateCodes.STATE_ERROR;
					session.taskFlags = TaskFlags.FLAG_RELEASE;
					return;
				}

				//parse header////
				session.streamInfo.track.version = (int) ((readBigEndian(session.rtpBuffer, 0, 1)&0xC0)>>6);
				session.streamInfo.track.padding = ((readBigEndian(session.rtpBuffer, 0, 1)&0x20)>>5)==1;
				session.streamInfo.track.extension = ((readBigEndian(session.rtpBuffer, 0, 1)&0x10)>>4)==1;
				session.streamInfo.track.csrcCount = (int) (readBigEndian(session.rtpBuffer, 0, 1)&0x0F);
				session.streamInfo.track.marker = ((readBigEndian(session.rtpBuffer, 1, 1)&0x80)>>7)==1;
				session.streamInfo.track.payloadType = (int) (readBigEndian(session.rtpBuffer, 1, 1)&0x7F);
				session.streamInfo.track.sequenceNumber = (int) readBigEndian(session.rtpBuffer, 2, 2);

				//////计算抖动/////
				long lastTimestamp = session.streamInfo.track.timestamp;//timestamp
				// A zero timestampDelta skips smoothing.
				if (session.timestampDelta == 0) {
					session.streamInfo.track.timestamp = readBigEndian(session.rtpBuffer, 4, 4);
					session.timestampDelta = session.streamInfo.track.timestamp - lastTimestamp;
				} else {
					session.streamInfo.track.timestamp = readBigEndian(session.rtpBuffer, 4, 4);
					session.timestampDelta = session.streamInfo.track.timestamp - lastTimestamp;
					// Moves jitter a sixteenth of the way toward the absolute gap between arrival
					// interval and timestamp step. For example, jitter 0 and a difference of 160
					// give 10.
					session.jitter += ((Math.abs(session.arrivalInterval-session.timestampDelta)-session.jitter)>>4);
				}

				session.streamInfo.track.ssrc = readBigEndian(session.rtpBuffer, 8, 4);//SSRC
				int lastPktCntVlu = session.streamInfo.track.csrcCount;
				// Bytes 12 to 19 are the RFC 2435 JPEG header, with a 24-bit fragment offset at
				// byte 13.
				session.streamInfo.videoFormat.typeSpecific = (int)readBigEndian(session.rtpBuffer, 12, 1);
				session.streamInfo.videoFormat.fragmentOffset = (int)readBigEndian(session.rtpBuffer, 13, 3);
				session.streamInfo.videoFormat.Type = (int)readBigEndian(session.rtpBuffer, 16, 1);
				session.streamInfo.videoFormat.Q = (int)readBigEndian(session.rtpBuffer, 17, 1);
				session.streamInfo.videoFormat.Width = (int)readBigEndian(session.rtpBuffer, 18, 1);
				session.streamInfo.videoFormat.Height = (int)readBigEndian(session.rtpBuffer, 19, 1);

				//////检测丢包/////
				if (session.lastSequence == 65535) {
					if (session.streamInfo.track.sequenceNumber != 0) {
						session.lostSinceReport++;
						session.frameBroken = true;
					}
				} else if (session.streamInfo.track.sequenceNumber - session.lastSequence != 1) {
					session.lostSinceReport++;
					session.frameBroken = true;
				}
				// For example, 65530 followed by 3 gives 65527, which is above 61439, so it counts
				// as a wrap.
				if((session.lastSequence - session.streamInfo.track.sequenceNumber) > 61439){//sequence number wrapped
					session.sequenceCycles++;
					RtspClient.Log(TAG, "B_P_H:"+session.sequenceCycles,2);
				}
				session.lastSequence = session.streamInfo.track.sequenceNumber;

				//////handle data////
				if(session.streamInfo.videoFormat.fragmentOffset == 0 && session.rtpPacket.getLength() > 152){
					session.frameBroken = false;
					
					session.streamInfo.paramSets.mbz = (int) readBigEndian(session.rtpBuffer, 20, 1);
					session.streamInfo.paramSets.precision = (int) readBigEndian(session.rtpBuffer, 21, 1);
					session.streamInfo.paramSets.tableLength = (int) readBigEndian(session.rtpBuffer, 22, 2);
					
					System.arraycopy(session.rtpBuffer, 24,session.streamInfo.paramSets.lumaTable, 0, 64);
					System.arraycopy(session.rtpBuffer, 88,session.streamInfo.paramSets.chromaTable, 0, 64);
					
					session.frameOffset = 0;
					
					// Writes JPEG headers at the start of the current buffer. The result is where
					// scan data goes, and a negative result marks the frame broken.
					session.frameOffset = RFC2435.MakeHeaders(true, session.frameBuffers[session.frameBufferIndex], 
							session.streamInfo.paramSets.lumaTable, session.streamInfo.paramSets.chromaTable, 
							0, session.streamInfo.videoFormat.Type, 
							128, session.streamInfo.videoFormat.Width, session.streamInfo.videoFormat.Height, 0L);

					int headerLength = 152;
					int datalength = session.rtpPacket.getLength()-headerLength;
					
					// Overflow marks the frame broken instead of copying. For example, offset
					// 71000 plus 1000 bytes exceeds the 680 bytes left of 71680.
					if (session.frameOffset < 0 || datalength < 0
							|| datalength > session.frameBuffers[session.frameBufferIndex].length - session.frameOffset) {
						session.frameBroken = true;
					} else {
						System.arraycopy(session.rtpBuffer, headerLength, session.frameBuffers[session.frameBufferIndex],
								session.frameOffset, datalength);
						session.frameOffset += datalength;
					}
				}else if(!session.frameBroken){
					int headerLength = 20;
					int datalength = session.rtpPacket.getLength()-headerLength;
					if (session.frameOffset < 0 || datalength < 0
							|| datalength > session.frameBuffers[session.frameBufferIndex].length - session.frameOffset) {
						session.frameBroken = true;
					} else {
						System.arraycopy(session.rtpBuffer, headerLength, session.frameBuffers[session.frameBufferIndex],
								session.frameOffset, datalength);
						session.frameOffset += datalength;
					}
				}

				// An intact frame is published when the marker bit is set, and the index flips so
				// the next frame fills the other buffer.
				if (session.streamInfo.track.marker) {
					if(!session.frameBroken){
						session.framesShown++;
						session.currentFrame.frameLength = session.frameOffset;
						session.currentFrame.frameData = session.frameBuffers[session.frameBufferIndex];
						session.frameBufferIndex = (session.frameBufferIndex+1)%2;
						if(session.UIHandler!=null){
							Message msg = session.UIHandler.obtainMessage(session.UIMsg);
							session.UIHandler.sendMessageDelayed(msg, 0);
						}
					}
					else
						RtspClient.Log(TAG, "packet loss!!", 2);
				}
				sendReport++;
			}
		}
	};

	/**
	 * Combines n bytes, most significant first; 0x12 0x34 gives 0x1234. Masking with 255 keeps
	 * negative bytes from sign-extending.
	 */
	private long readBigEndian(byte[] input, int offset, int n) {

		long value = 0;
		for (int i=0; i<n; i++) {
			value<<=8;
			value+=(input[offset+i]&255);
		}

		return value;
	}
}
