/*
 * Holds RTP fixed-header fields and an array of timestamps; release drops only the array and keeps
 * the header values.
 */
package Ability.RTP.RTP_Structure;

/**
 * 轨道状态
 */
public class TrackState {
    public int version = 0;
    public boolean padding = false;
    public boolean extension = false;
    public int csrcCount = 0;
    public boolean marker = false;
    public int payloadType = 0;
    public int sequenceNumber = 0;
    public long timestamp = 0;
    public long ssrc = 0;
    public long[] timestamps = null;
    
    public void release() {
        timestamps = null;
    }
}
