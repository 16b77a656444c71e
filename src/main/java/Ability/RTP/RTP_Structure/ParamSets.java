package Ability.RTP.RTP_Structure;

/**
 * 参数集
 */
public class ParamSets {
	public int spsLength = 0;
	public int ppsLength = 0;
	public int Length = 0;
	public byte[] sps = new byte[64];
	public byte[] pps = new byte[64];
	
	/**
	 * After this sps and pps are null, so writing parameter sets would throw.
	 */
	public void release() {
		sps = null;
		pps = null;
	}
}
