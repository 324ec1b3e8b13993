/*
 * Holds one archive entry's name, index, size and encryption flag; AndroidZip7 passes the index to
 * its native extract calls.
 */
package my.dorvitra.zip7;

public class Zip7Entry {
	private String name;
	private int index;
	private long size;
	private int enc;
	public Zip7Entry() {}
	
	public Zip7Entry(String name, int index, long size, int enc) {
		this.name = name;
		this.index = index;
		this.size = size;
		this.enc = enc;
	}
	public int getIndex() {
		return index;
	}

	public String getName() {
		return name;
	}

	public long getSize() {
		return size;
	}
	
	/**
	 * Returns the raw int flag as stored, not a boolean.
	 */
	public int isEncrypted() {
		return enc;
	}
	
	public String toString() {
		return (name + "[" + size + "]") + enc;
	}
}
