package Ability.RTP.RTP_Structure;

/**
 * 轨道状态
 */
public class TrackState {
    public int channelId = 0;
    public boolean hasKeyFrame = false;
    public boolean isSynced = false;
    public int sequenceNumber = 0;
    public boolean isMarkerSeen = false;
    public int payloadType = 0;
    public int packetCount = 0;
    public long baseTimestamp = 0;
    public long lastTimestamp = 0;
    public long[] timestamps = null;
    
    /**
     * Only the timestamp array is dropped; counters and sequence state keep their values.
     */
    public void release() {
        timestamps = null;
    }
}
