package Ability.RTP.RTP_Def;

/**
 * Distinct bits, so several requests can be OR'ed into the session's taskFlags at once.
 */
public class TaskFlags {
    public static final int FLAG_CONNECT = 1;
    public static final int FLAG_HANDSHAKE = 2;
    public static final int FLAG_TEARDOWN = 4;
    public static final int FLAG_RELEASE = 8;
}
