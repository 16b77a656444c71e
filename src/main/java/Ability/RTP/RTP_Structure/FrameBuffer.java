/*
 * Holds one frame's bytes and their length; release drops the array reference.
 */
package Ability.RTP.RTP_Structure;

/**
 * 帧缓冲区
 */
public class FrameBuffer {
    public byte[] frameData;
    public int frameLength;
    
    public void release() {
        frameData = null;
    }
}
