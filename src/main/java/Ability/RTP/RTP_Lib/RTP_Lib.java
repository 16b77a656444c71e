package Ability.RTP.RTP_Lib;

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

/**
 * Receives packets on one UDP socket, parses their header fields, and assembles frames into two
 * alternating buffers. It notifies the UI handler when a frame completes and sends a report after
 * each run of more than 3000 packets.
 */
public class RTP_Lib {
	
	private static final String TAG = "B_Q_U";
	private RtspSession session = null;
	private RtcpSender sender = null;
	
	public RTP_Lib() {
		sender = new RtcpSender();
	}
	
	public void release(){
		if(session!=null){
			session.retryCount = 0;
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
	
	public boolean setup(RtspSession session)
	{
		// Must run before startReceiving, which dereferences the session.
		this.session = session;

		try {
			this.session.rtcpSocket = new DatagramSocket(this.session.clientRtpPort);
			// The timeout makes receive throw instead of blocking forever, and that ends the
			// receive thread.
			this.session.rtcpSocket.setSoTimeout(RtspClient.TimeOutLimit);
			RtspClient.Log(TAG, "B_O_R open success",2);
		} catch (SocketException e) {
			RtspClient.Log(TAG, "B_O_R open fail",2);
			e.printStackTrace();
			return false;
		}
		this.session.rtcpBuffer = new byte[RTP_Def.MAX_PACKET_SIZE];	
		this.session.rtcpPacket = new DatagramPacket(this.session.rtcpBuffer, RTP_Def.MAX_PACKET_SIZE);

		// Two frame buffers: one is filled while the other is handed to the UI.
		this.session.nalUnits = new byte[2][RTP_Def.FRAME_BUFFER_SIZE];
		
		this.session.currentFrame = new FrameBuffer();
		this.session.streamInfo.track = new TrackState();
		this.session.streamInfo.videoFormat = new VideoFormat();
		this.session.streamInfo.paramSets = new ParamSets();

		// Returns false if the report socket or the server lookup fails. The receive socket opened
		// above stays open on that path.
		return this.sender.openSocket(this.session);
	}

	public void stopReceiving() {
		RtspClient.Log(TAG, "B_S_G start",2);

		// Closing the socket makes a blocked receive throw, which ends the receive thread.
		if (this.session != null) {
			if(this.session.rtcpSocket!=null)
				this.session.rtcpSocket.close();
			this.sender.closeSocket(this.session);
		}
		RtspClient.Log(TAG, "B_S_G end",2);

	}

	public void startReceiving() {
		RtspClient.Log(TAG, "B_S_I start",2);

		// retryCount 0 stops the loop, 2 pauses it with 50 ms polls, and any other value keeps
		// receiving.
		session.retryCount = 1;
		session.receiveThread = new Thread(receiveTask);
		session.receiveThread.start();

		RtspClient.Log(TAG, "B_S_I end",2);
	}

	long lastReceiveTime = 0;
	private Runnable receiveTask = new Runnable() {	
		@Override
		public void run() {
			int sendReport = 0;
			while(session.retryCount!=0){
				while(session.retryCount==2){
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
					// receive shrinks the length to the last datagram, so it is restored each
					// time.
					session.rtcpPacket.setLength(RTP_Def.MAX_PACKET_SIZE);
					session.rtcpSocket.receive(session.rtcpPacket);
					long currentTime = SystemClock.elapsedRealtime();
					// Milliseconds between the last two arrivals.
					session.firstPacketTime = currentTime-session.lastPacketTime;
					session.lastPacketTime = currentTime;
				} catch (IOException e) {
					e.printStackTrace();
					// Any receive error, a timeout included, ends the thread after setting these
					// fields to 15 and 8.
					session.keepAliveCounter = 15;
					session.keepAliveInterval = 8;
					return;
				}

				//parse header////
				session.streamInfo.track.channelId = (int) ((readBits(session.rtcpBuffer, 0, 1)&0xC0)>>6);
				session.streamInfo.track.hasKeyFrame = ((readBits(session.rtcpBuffer, 0, 1)&0x20)>>5)==1;
				session.streamInfo.track.isSynced = ((readBits(session.rtcpBuffer, 0, 1)&0x10)>>4)==1;
				session.streamInfo.track.sequenceNumber = (int) (readBits(session.rtcpBuffer, 0, 1)&0x0F);
				session.streamInfo.track.isMarkerSeen = ((readBits(session.rtcpBuffer, 1, 1)&0x80)>>7)==1;
				session.streamInfo.track.payloadType = (int) (readBits(session.rtcpBuffer, 1, 1)&0x7F);
				session.streamInfo.track.packetCount = (int) readBits(session.rtcpBuffer, 2, 2);

				//////计算抖动/////
				long lastTamp = session.streamInfo.track.baseTimestamp;//timestamp
				// totalBytesReceived holds the timestamp delta here; zero skips smoothing.
				if (session.totalBytesReceived == 0) {
					session.streamInfo.track.baseTimestamp = readBits(session.rtcpBuffer, 4, 4);
					session.totalBytesReceived = session.streamInfo.track.baseTimestamp - lastTamp;
				} else {
					session.streamInfo.track.baseTimestamp = readBits(session.rtcpBuffer, 4, 4);
					session.totalBytesReceived = session.streamInfo.track.baseTimestamp - lastTamp;
					// Adds 1/16 of the difference. For example, a value of 32 with a new sample of
					// 48 gives 32 + (16>>4) = 33.
					session.lastFrameTime += ((Math.abs(session.firstPacketTime-session.totalBytesReceived)-session.lastFrameTime)>>4);
				}

				// Bytes 8-11 are echoed as the source identifier in the report.
				session.streamInfo.track.lastTimestamp = readBits(session.rtcpBuffer, 8, 4);//SSRC
				int lastPktCntVlu = session.streamInfo.track.sequenceNumber;
				session.streamInfo.videoFormat.profile = (int)readBits(session.rtcpBuffer, 12, 1);
				session.streamInfo.videoFormat.level = (int)readBits(session.rtcpBuffer, 13, 3);
				session.streamInfo.videoFormat.Type = (int)readBits(session.rtcpBuffer, 16, 1);
				session.streamInfo.videoFormat.Q = (int)readBits(session.rtcpBuffer, 17, 1);
				session.streamInfo.videoFormat.Width = (int)readBits(session.rtcpBuffer, 18, 1);
				session.streamInfo.videoFormat.Height = (int)readBits(session.rtcpBuffer, 19, 1);

				//////检测丢包/////
				if (session.nalUnitCount == 65535) {
					if (session.streamInfo.track.packetCount != 0) {
						session.frameIndex++;
						session.isRunning = true;
					}
				} else if (session.streamInfo.track.packetCount - session.nalUnitCount != 1) {
					session.frameIndex++;
					session.isRunning = true;
				}
				// A drop of more than 61439 counts as a wrap; for example, 65530 then 3 gives
				// 65527.
				if((session.nalUnitCount - session.streamInfo.track.packetCount) > 61439){//sequence number wrapped
					session.fpsCounter++;
					RtspClient.Log(TAG, "B_P_H:"+session.fpsCounter,2);
				}
				session.nalUnitCount = session.streamInfo.track.packetCount;

				//////handle data////
				if(session.streamInfo.videoFormat.level == 0 && session.rtcpPacket.getLength() > 152){
					session.isRunning = false;
					
					session.streamInfo.paramSets.spsLength = (int) readBits(session.rtcpBuffer, 20, 1);
					session.streamInfo.paramSets.ppsLength = (int) readBits(session.rtcpBuffer, 21, 1);
					session.streamInfo.paramSets.Length = (int) readBits(session.rtcpBuffer, 22, 2);
					
					System.arraycopy(session.rtcpBuffer, 24,session.streamInfo.paramSets.sps, 0, 64);
					System.arraycopy(session.rtcpBuffer, 88,session.streamInfo.paramSets.pps, 0, 64);
					
					session.videoWidthHint = 0;
					
					session.videoWidthHint = RFC2435.MakeHeaders(true, session.nalUnits[session.videoHeightHint], 
							session.streamInfo.paramSets.sps, session.streamInfo.paramSets.pps, 
							0, session.streamInfo.videoFormat.Type, 
							128, session.streamInfo.videoFormat.Width, session.streamInfo.videoFormat.Height, 0L);

					int headerLength = 152;
					int datalength = session.rtcpPacket.getLength()-headerLength;
					
					// A negative header size, a short packet or a frame buffer overflow marks the
					// frame lost instead of copying.
					if (session.videoWidthHint < 0 || datalength < 0
							|| datalength > session.nalUnits[session.videoHeightHint].length - session.videoWidthHint) {
						session.isRunning = true;
					} else {
						System.arraycopy(session.rtcpBuffer, headerLength, session.nalUnits[session.videoHeightHint],
								session.videoWidthHint, datalength);
						session.videoWidthHint += datalength;
					}
				}else if(!session.isRunning){
					int headerLength = 20;
					int datalength = session.rtcpPacket.getLength()-headerLength;
					if (session.videoWidthHint < 0 || datalength < 0
							|| datalength > session.nalUnits[session.videoHeightHint].length - session.videoWidthHint) {
						session.isRunning = true;
					} else {
						System.arraycopy(session.rtcpBuffer, headerLength, session.nalUnits[session.videoHeightHint],
								session.videoWidthHint, datalength);
						session.videoWidthHint += datalength;
					}
				}

				// The marker ends a frame. An intact frame is published, then the index flips, so
				// that buffer is not written again until the frame after next.
				if (session.streamInfo.track.isMarkerSeen) {
					if(!session.isRunning){
						session.rtpBufferOffset++;
						session.currentFrame.frameLength = session.videoWidthHint;
						session.currentFrame.frameData = session.nalUnits[session.videoHeightHint];
						session.videoHeightHint = (session.videoHeightHint+1)%2;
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
	 * Reads n bytes big-endian, each byte unsigned; for example, 0x01 0x02 gives 258.
	 */
	private long readBits(byte[] input, int offset, int n) {

		long value = 0;
		for (int i=0; i<n; i++) {
			value<<=8;
			value+=(input[offset+i]&255);
		}

		long tempValue = Math.abs(value);

		return value;
	}
}
