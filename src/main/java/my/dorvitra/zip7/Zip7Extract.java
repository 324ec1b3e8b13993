/*
 * Carries native decoder state between extract calls: block index, buffer pointer and size, and
 * any bytes extracted to memory. A default instance has block index -1 and pointer 0.
 */
package my.dorvitra.zip7;

public class Zip7Extract {
	private int blockIdx = -1;
	private int pBuf;
	private int bufSize;
	private byte[] bytes;
	
	public Zip7Extract(){}
	public Zip7Extract(int blockIdx, int pBuf, int bufSize, byte[] bytes) {
		this.blockIdx = blockIdx;
		this.pBuf = pBuf;
		this.bufSize = bufSize;
		this.bytes = bytes;
	}
	/**
	 * Resets every field to the same values a new default instance has.
	 */
	public void dispose(){
		blockIdx = -1;
		pBuf = 0;
		this.bufSize = 0;
		bytes = null;
	}
	public int getBlockIndex() {
		return blockIdx;
	}
	public int getBufPointer() {
		return pBuf;
	}
	public int getBufSize() {
		return bufSize;
	}
	public byte[] getByteArray() {
		return bytes;
	}
	public String toString(){
		if (bytes == null) return ((blockIdx + ",") + pBuf) + ",";
		else return ((((blockIdx + ",") + pBuf) + ",") + bytes.length);
	}
}
