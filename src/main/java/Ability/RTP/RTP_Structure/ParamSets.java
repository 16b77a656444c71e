package Ability.RTP.RTP_Structure;

/**
 * 参数集
 */
public class ParamSets {
	public int mbz = 0;
	public int precision = 0;
	public int tableLength = 0;
	public byte[] lumaTable = new byte[64];
	public byte[] chromaTable = new byte[64];
	
	/**
	 * After this lumaTable and chromaTable are null, so writing quantization tables would throw.
	 */
	public void release() {
		lumaTable = null;
		chromaTable = null;
	}
}
