package Ability.RTP.RTP_Def;

/**
 * Player states kept in the session's playerState. Compared only with ==; ERROR ends the
 * state thread.
 */
public class PlayerStateCodes {
    public static final int STATE_IDLE = 0;
    public static final int STATE_CONNECTED = 1;
    public static final int STATE_SETUP_DONE = 2;
    public static final int STATE_STREAMING = 3;
    public static final int STATE_ERROR = 15;
}
