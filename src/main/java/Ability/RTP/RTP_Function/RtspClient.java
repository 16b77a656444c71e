/*
 * Wraps RtspStateMachine in a small facade: the request methods post task flags that the machine's
 * own thread acts on, and the status methods turn its player state into small codes for the caller
 * to poll. Logging level and socket timeout are static, so every client in the process shares
 * them.
 */
package Ability.RTP.RTP_Function;

import Ability.RTP.RTP_Def.PlayerStateCodes;
import Ability.RTP.RTP_Def.TaskFlags;

import android.os.Handler;
import android.util.Log;

public class RtspClient {
    private static final String VERSION = "0.1B.00";
    private static final String TAG = "RTSPClient";
    /**
     * Log prints only levels below this value, so at the default 0 nothing prints;
     * SetDebugLevel(2) shows levels 0 and 1 but not the level-2 traces.
     */
    private static int LogDebugLevel = 0;
    /**
     * RtspSocketLib.openSocket reads this when a socket opens, so SetTimeOut affects only
     * connections made after the call.
     */
    public static int TimeOutLimit = 10000;
    private RtspStateMachine StateMachine = null;

    public RtspClient(String serverAddress, int serverRtspPort, int clientRtpPort, String streamUrl) {
        Log(TAG, "RTSP Lib B_Q_C:v" + VERSION, 0);
        StateMachine = new RtspStateMachine(serverAddress, serverRtspPort, clientRtpPort, streamUrl);
    }

    public static void Log(String Tag, String Msg, int level) {
        if (level < LogDebugLevel) {
            Log.e(Tag, Msg);
        }
    }

    public void SetTimeOut(int timeOut) {
        TimeOutLimit = timeOut;
    }

    public void SetDebugLevel(int lv) {
        LogDebugLevel = lv;
    }

    public void requestConnect() {
        StateMachine.setFlag(TaskFlags.FLAG_CONNECT);
    }

    /**
     * Returns 1 once PLAY has succeeded (SETUP_DONE), 2 after any failure, and 0 in every other
     * state.
     */
    public int getPlayState() {
        int ret = 0;
        int statu = StateMachine.getStatus();
        if (statu == PlayerStateCodes.STATE_SETUP_DONE) {
            ret = 1;
        } else if (statu == PlayerStateCodes.STATE_ERROR) {
            ret = 2;
        }
        return ret;
    }

    public void requestTeardown() {
        StateMachine.setFlag(TaskFlags.FLAG_TEARDOWN);
    }

    /**
     * Returns 1 in IDLE, which also holds before the first connect, 2 on error, and 0 otherwise.
     */
    public int CheckLivaViewEnd(){
        int ret=0;
        int statu = StateMachine.getStatus();
        if(statu==PlayerStateCodes.STATE_IDLE){
            ret =1;
        }else if(statu == PlayerStateCodes.STATE_ERROR){
            ret =2;
        }
        return ret;
    }

    public void SetHandlerAndMsg(Handler Hd,int msg){
        StateMachine.SetHandlerAndMsg(Hd,msg);
    }
    public byte[] GetLiveViewBuffer() {
        byte[] ret = null;
        if(StateMachine!= null) ret = StateMachine.GetLiveViewBuffer();
        return ret;
    }
    public int GetLiveViewBufferLength(){
        int ret = 0;
        if(StateMachine!= null) ret = StateMachine.GetLiveViewBufferLength();
        return ret;
    }
    public void release() {
        if (StateMachine != null) {
            StateMachine.release();
            StateMachine= null;
        }
    }
}
