/*
 * Drives one RTSP session on a thread that the constructor starts. Callers set TaskFlags bits
 * under this object's lock, and each pass of the loop reads them and advances playerState. A
 * connect opens the socket and queues the handshake. The handshake runs OPTIONS, DESCRIBE, SETUP,
 * RTP setup and PLAY. A teardown stops reception and sends TEARDOWN, and the release it queues
 * closes the socket and returns to IDLE. A failing step sets ERROR, which closes the socket, stops
 * RTP reception and ends the thread. release() stops the thread before it frees the session that
 * the thread reads.
 */
package Ability.RTP.RTP_Function;

import Ability.RTP.RTP_Def.PlayerStateCodes;
import Ability.RTP.RTP_Def.TaskFlags;
import Ability.RTP.RTP_Lib.RtspSocketLib;
import Ability.RTP.RTP_Lib.RTP_Def;
import Ability.RTP.RTP_Lib.RTP_Lib;
import Ability.RTP.RTP_Structure.RtspSession;
import Ability.RTP.RTP_Structure.StreamInfo;

import android.os.Handler;

/**
 * Runs RTSP control on its own thread. Callers post TaskFlags bits; the thread moves
 * playerState through the PlayerStateCodes states.
 */
public class RtspStateMachine {
    private RtspSession session = null;
    private RtspSocketLib RTSPLib = null;
    private RTP_Lib rtpLib = null;

    private Runnable stateRunnable = new Runnable() {
        @Override
        public void run() {
            while (true) {
                // The loop sleeps 10 ms only when no flag is pending, so flags it queues itself,
                // such as HANDSHAKE after a connect, run on the very next pass.
                if (session.taskFlags == 0) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // stop requested by release()
                if(session.stopRequested) return;
                // stopRequested is the stop signal set by release(). It is checked only between steps,
                // so a blocking socket call finishes first, within TimeOutLimit.
                switch (session.playerState) {
                    case PlayerStateCodes.STATE_IDLE:
                        if (hasFlag(TaskFlags.FLAG_CONNECT)) {
                            clearFlag(TaskFlags.FLAG_CONNECT);
                            if (RTSPLib.openSocket(session)) {
                                session.playerState = PlayerStateCodes.STATE_CONNECTED;
                                setFlag(TaskFlags.FLAG_HANDSHAKE);
                            } else {
                                session.playerState = PlayerStateCodes.STATE_ERROR;
                            }
                        } else {
                            // The check and the reset share setFlag's lock, so a connect posted
                            // after the outer hasFlag check is kept instead of wiped; any other
                            // pending flag is dropped.
                            synchronized (RtspStateMachine.this) {
                                if (!hasFlag(TaskFlags.FLAG_CONNECT)) resetFlags();
                            }
                        }
                        break;
                    case PlayerStateCodes.STATE_CONNECTED:
                        if (hasFlag(TaskFlags.FLAG_HANDSHAKE)) {
                            clearFlag(TaskFlags.FLAG_HANDSHAKE);

                            // The steps run in protocol order and stop at the first failure; PLAY
                            // and TEARDOWN later send the Session id that the SETUP reply stored.
                            if (!RTSPLib.sendOptions(session)) {
                                session.playerState = PlayerStateCodes.STATE_ERROR;
                            }else if (!RTSPLib.sendDescribe(session)) {
                                session.playerState = PlayerStateCodes.STATE_ERROR;
                            }else if (!RTSPLib.sendSetup(session)) {
                                session.playerState = PlayerStateCodes.STATE_ERROR;
                            }else if(!rtpLib.setup(session)){
                                session.playerState = PlayerStateCodes.STATE_ERROR;
                            }else{
                                // Reception starts before PLAY is sent; if PLAY then fails, the
                                // ERROR branch stops it.
                                rtpLib.startReceiving();
                                if(!RTSPLib.sendPlay(session)){
                                    session.playerState = PlayerStateCodes.STATE_ERROR;
                                }else{
                                    session.playerState = PlayerStateCodes.STATE_SETUP_DONE;
                                }
                            }
                        }else{
                            resetFlags();
                        }
                        break;
                    case PlayerStateCodes.STATE_SETUP_DONE:
                        if (hasFlag(TaskFlags.FLAG_TEARDOWN)) {
                            clearFlag(TaskFlags.FLAG_TEARDOWN);
                            // Reception is stopped, and the receive thread is waited out, before
                            // TEARDOWN is sent and the thread reference is dropped.
                            session.receiveMode = RTP_Def.STATE_STOPPED;
                            if (session.receiveThread != null) {
                                // wait for the receive thread to finish
                                while (session.receiveThread.isAlive()) {
                                }
                                session.receiveThread = null;
                            }
                            if (!RTSPLib.sendTeardown(session)) {
                                session.playerState = PlayerStateCodes.STATE_ERROR;
                            } else {
                                // A successful teardown passes through STREAMING with RELEASE
                                // queued, so the next pass closes the socket and stops RTP before
                                // reaching IDLE, where another connect can start over.
                                session.playerState = PlayerStateCodes.STATE_STREAMING;
                                setFlag(TaskFlags.FLAG_RELEASE);
                            }
                        }else{
                            synchronized (RtspStateMachine.this) {
                                if (!hasFlag(TaskFlags.FLAG_TEARDOWN)) resetFlags();
                            }
                        }
                        break;
                    case PlayerStateCodes.STATE_STREAMING:
                        if (hasFlag(TaskFlags.FLAG_RELEASE)) {
                            clearFlag(TaskFlags.FLAG_RELEASE);
                            RTSPLib.closeSocket(session);
                            rtpLib.stopReceiving();
                            session.playerState = PlayerStateCodes.STATE_IDLE;
                        }else{
                            resetFlags();
                        }
                        break;
                    // ERROR is terminal: the thread returns, so no later flag is acted on and the
                    // status stays at error.
                    case PlayerStateCodes.STATE_ERROR:
                        clearFlag(TaskFlags.FLAG_TEARDOWN);
                        if(RTSPLib != null) RTSPLib.closeSocket(session);
                        if(rtpLib != null) rtpLib.stopReceiving();
                        return;
                }
            }
        }
    };

    public RtspStateMachine(String serverAddress, int serverRtspPort, int clientRtpPort, String streamUrl) {
        session = new RtspSession();
        session.streamInfo = new StreamInfo();
        session.serverAddress = serverAddress;
        session.serverRtspPort = serverRtspPort;
        session.clientRtpPort = clientRtpPort;
        session.streamUrl = streamUrl;
        RTSPLib = new RtspSocketLib();
        rtpLib = new RTP_Lib();
        session.stopRequested = false;

        // The thread starts at once; in IDLE it clears stray flags and sleeps in 10 ms steps until
        // requestConnect sets FLAG_CONNECT.
        session.stateThread = new Thread(stateRunnable);
        session.stateThread.start();
    }
    public void SetHandlerAndMsg(Handler Hd,int msg){
        session.UIHandler = Hd;
        session.UIMsg = msg;
    }
    public byte[] GetLiveViewBuffer(){
        // Returns null until the session holds a frame; the length getter returns 0 in that case.
        return session.currentFrame == null? null:session.currentFrame.frameData;
    }
    public int GetLiveViewBufferLength(){
        return session.currentFrame == null? 0:session.currentFrame.frameLength;
    }
    public int getStatus() {
        return session.playerState;
    }

    /**
     * The state thread is stopped before the RTP library and the session are released, because its
     * loop uses both.
     */
    public void release() {
        if (session != null) {
            session.stopRequested = true;
            if (session.stateThread != null) {
                // wait for the state thread to exit
                while (session.stateThread.isAlive()) {
                }
                session.stateThread = null;
            }
            if (rtpLib != null) {
                rtpLib.release();
                rtpLib = null;
            }
            session.release();
            session = null;
        }
        if (RTSPLib != null) {
            RTSPLib.release();
            RTSPLib = null;
        }
    }

    /**
     * Synchronized with clearFlag and resetFlags, so a bit set from a caller thread is not lost in
     * a concurrent update on the state thread.
     */
    public synchronized void setFlag(int flag) {
        session.taskFlags |= flag;
    }

    private boolean hasFlag(int flag) {
        return (session.taskFlags & flag) > 0;
    }

    private synchronized void clearFlag(int flag) {
        // XOR toggles the bit. The CONNECT, HANDSHAKE, TEARDOWN and RELEASE branches call it right
        // after hasFlag found the bit set, so there it clears just that bit; for example, flags 6
        // with HANDSHAKE cleared gives 4.
        session.taskFlags ^= flag;
    }

    private synchronized void resetFlags() {
        session.taskFlags = 0;
    }

}
