/*
 * Groups a stream's track state, video format and parameter sets; release releases each non-null
 * part and then nulls it.
 */
package Ability.RTP.RTP_Structure;

/**
 * 流信息类
 */
public class StreamInfo{
	
	public TrackState track = null;
	public VideoFormat videoFormat= null;
	public ParamSets paramSets = null;
	
	public void release() {
		if (track != null)
			track.release();
		track = null;
		if (videoFormat != null)
			videoFormat.release();
		videoFormat = null;
		if (paramSets != null)
			paramSets.release();
		paramSets = null;
	}
}
