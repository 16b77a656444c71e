/*
 * Holds the fixed strings and limits that RtspSocketLib uses to build RTSP/1.0 requests and parse
 * the replies.
 */
package Ability.RTP.RTP_Lib;

// Internal utility class for RTSP constants
class RtspConstants {
    public static final String METHOD_OPTIONS = "OPTIONS";
    public static final String METHOD_DESCRIBE = "DESCRIBE";
    public static final String METHOD_SETUP = "SETUP";
    public static final String METHOD_PLAY = "PLAY";
    public static final String METHOD_TEARDOWN = "TEARDOWN";
    /**
     * Size of the per-session read buffer; it caps both a reply header and a DESCRIBE body stored
     * after it.
     */
    public static final int BUFFER_SIZE = 500;
    public static final String RTSP_VERSION = "RTSP/1.0";
    public static final String USER_AGENT = "LibVLC/2.0.5 (LIVE555 Streaming Media v2012.09.13)";
    public static final int STATUS_OK = 200;
}
