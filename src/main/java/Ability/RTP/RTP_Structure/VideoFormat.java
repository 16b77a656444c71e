/*
 * Holds video payload header fields and image size; release does nothing.
 */
package Ability.RTP.RTP_Structure;

/**
 * 视频格式类
 */
public class VideoFormat{
	public int typeSpecific = 0;
	public int fragmentOffset = 0;
	public int Type = 0;
	public int Q = 0;
	public int Width = 0;
	public int Height = 0;
	
	public void release() {
		
	}
}
