/*
 * Holds the state of one RTSP/RTP streaming session as public fields that other code reads and
 * writes directly. These cover the server address and ports, the TCP control socket, UDP sockets,
 * packets and buffers for RTP and RTCP, and the RTSP CSeq and Session values. They also hold
 * receive-side frame buffers, loss and jitter counters, and thread handles with state flags.
 * Several fields are volatile, so a value written by one thread is seen by another. release drops
 * most of these references and releases the nested StreamInfo.
 */
package Ability.RTP.RTP_Structure;

import android.os.Handler;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Socket;

/**
 * RTSP会话（流连接信息）
 */
public class RtspSession {
    public int rtpPacketLength;
    public byte[] rtcpBuffer;
    public int streamStatus;
    public int totalLost;
    public int framesShown;

    // 连接状态
    public String serverAddress = null;
    public int serverRtspPort = 554;        // RTSP默认端口
    public int clientRtpPort = 65362;
    public int serverRtpPort = 0;
    public String streamUrl = null;
    public long ID = 1506163787L;
    public Handler UIHandler = null;
    public int UIMsg = 0;
    
    // 网络连接
    public Socket tcpSocket = null;
    public byte[] tcpReadBuffer = null;
    public DatagramSocket rtcpSocket = null;
    public DatagramPacket rtcpPacket = null;
    public DatagramSocket rtpSocket = null;
    public DatagramPacket rtpPacket = null;
    public byte[] rtpBuffer = null;
    
    // 流信息和状态
    public StreamInfo streamInfo = null;
    
    // RTSP状态
    public int CSeq = 0;
    public String Session = null;
    
    // 接收相关
    public Thread receiveThread = null;
    public int frameOffset = 0;
    public int frameBufferIndex = 0;
    public byte[][] frameBuffers = null;
    public int lastSequence = 0;
    public boolean frameBroken = true;
    /**
     * Volatile, so a change made on one thread is seen by the receiving thread without locking.
     */
    public volatile int receiveMode = 0;
    
    public FrameBuffer currentFrame = null;
    
    public long lastPacketTime = 0;
    public long arrivalInterval = 0;
    public long timestampDelta = 0;
    public int reportSequence = 0;
    public int lostSinceReport = 0;
    
    public long jitter = 0;
    public int sequenceCycles = 1;
    /**
     * Starts true before any session has begun.
     */
    public volatile boolean stopRequested = true;

    public Thread stateThread = null;
    public volatile int taskFlags = 0;
    public volatile int playerState = 0;
    
    public void release() {
        serverAddress = null;
        streamUrl = null;
        UIHandler = null;
        tcpSocket = null;
        tcpReadBuffer = null;
        rtpSocket = null;
        rtpPacket = null;
        rtpBuffer = null;
        Session = null;
        receiveThread = null;
        frameBuffers = null;
        currentFrame = null;

        // The null check lets release run more than once, and StreamInfo.release passes the
        // release on to its track, format and parameter sets.
        if (streamInfo != null) {
            streamInfo.release();
            streamInfo = null;
        }
    }
}
