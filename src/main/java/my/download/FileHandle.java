/*
 * A contract for a handle set up by init with a file string that exposes getFile, getType and
 * close.
 */
package my.download;

public interface FileHandle {
	void close();
	public String getFile();
	public int getType();
	public boolean init(String file);
}
