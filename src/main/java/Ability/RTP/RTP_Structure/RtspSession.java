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
    public byte[] rtpBuffer;
    public int streamStatus;
    public int sampleRate;
    public int rtpBufferOffset;

    // 连接状态
    public String serverAddress = null;
    public int serverRtspPort = 554;        // RTSP默认端口
    public int clientRtpPort = 65362;
    public int clientRtcpPort = 0;
    public String streamUrl = null;
    public long ID = 1506163787L;
    public Handler UIHandler = null;
    public int UIMsg = 0;
    
    // 网络连接
    public Socket tcpSocket = null;
    public byte[] tcpReadBuffer = null;
    public DatagramSocket rtpSocket = null;
    public DatagramPacket rtpPacket = null;
    public DatagramSocket rtcpSocket = null;
    public DatagramPacket rtcpPacket = null;
    public byte[] rtcpBuffer = null;
    
    // 流信息和状态
    public StreamInfo streamInfo = null;
    
    // RTSP状态
    public int CSeq = 0;
    public String Session = null;
    
    // 接收相关
    public Thread receiveThread = null;
    public int videoWidthHint = 0;
    public int videoHeightHint = 0;
    public byte[][] nalUnits = null;
    public int nalUnitCount = 0;
    public boolean isRunning = true;
    public volatile int retryCount = 0;
    
    public FrameBuffer currentFrame = null;
    
    public long lastPacketTime = 0;
    public long firstPacketTime = 0;
    public long totalBytesReceived = 0;
    public int lostPacketCount = 0;
    public int frameIndex = 0;
    
    public long lastFrameTime = 0;
    public int fpsCounter = 1;
    public volatile boolean isPlaying = true;

    public Thread keepAliveThread = null;
    public volatile int keepAliveInterval = 0;
    public volatile int keepAliveCounter = 0;
    
    /**
     * Only drops references: no socket is closed and no thread stopped here, so do that before
     * calling.
     */
    public void release() {
        serverAddress = null;
        streamUrl = null;
        UIHandler = null;
        tcpSocket = null;
        tcpReadBuffer = null;
        rtcpSocket = null;
        rtcpPacket = null;
        rtcpBuffer = null;
        Session = null;
        receiveThread = null;
        nalUnits = null;
        currentFrame = null;

        // StreamInfo is released first so its track, format and parameter sets are cleared too,
        // not just unlinked.
        if (streamInfo != null) {
            streamInfo.release();
            streamInfo = null;
        }
    }
}
