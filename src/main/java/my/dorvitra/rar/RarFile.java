package my.dorvitra.rar;

import com.github.junrar.Archive;
import com.github.junrar.rarfile.FileHeader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import my.download.FileHandle;

/**
 * A RAR archive read with junrar (RAR 4 and older; junrar does not read RAR 5). The optional
 * callback receives the extracted data as it is written.
 */
public class RarFile implements FileHandle {
	private String path;
	private String password;
	private Archive archive;
	private boolean headerEncrypted;

	public RarFile(String path, String password) throws IOException {
		this.password = password;
		if (!init(path)) throw new IOException("cannot open " + path);
	}

	@Override
	public boolean init(String file) {
		path = file;
		try {
			archive = new Archive(new File(file), password);
			headerEncrypted = archive.isEncrypted();
			return true;
		} catch (Exception e) {
			// An encrypted header cannot be listed without its password.
			if (password == null && e.getClass().getSimpleName().contains("Encrypted")) {
				headerEncrypted = true;
				return true;
			}
			return false;
		}
	}

	public void setPassword(String password) {
		this.password = password;
		close();
		init(path);
	}

	public boolean isHeaderEncrypted() {
		return headerEncrypted;
	}

	/** The entries in archive order; empty while the header is locked. */
	public List<RarEntry> getEntries(UnrarCallback callback) {
		List<RarEntry> list = new ArrayList<RarEntry>();
		if (archive == null) return list;
		for (FileHeader header : archive.getFileHeaders()) list.add(new RarEntry(header));
		return list;
	}

	/** Writes the named entry to out; false when it is missing or cannot be read. */
	public boolean extract(String name, File out, UnrarCallback callback) {
		try {
			FileOutputStream stream = new FileOutputStream(out);
			try {
				return extract(name, stream, callback);
			} finally {
				stream.close();
			}
		} catch (IOException e) {
			return false;
		}
	}

	public boolean extract(String name, final OutputStream out, final UnrarCallback callback) {
		if (archive == null) return false;
		for (FileHeader header : archive.getFileHeaders()) {
			if (!new RarEntry(header).getName().equals(name)) continue;
			try {
				archive.extractFile(header, callback == null ? out : new OutputStream() {
					@Override
					public void write(int b) throws IOException {
						write(new byte[]{(byte) b}, 0, 1);
					}

					@Override
					public void write(byte[] b, int off, int len) throws IOException {
						out.write(b, off, len);
						callback.processData(ByteBuffer.wrap(b, off, len), len);
					}
				});
				return true;
			} catch (Exception e) {
				return false;
			}
		}
		return false;
	}

	@Override
	public void close() {
		try {
			if (archive != null) archive.close();
		} catch (IOException ignored) {
		}
		archive = null;
	}

	@Override
	public String getFile() {
		return path;
	}

	@Override
	public int getType() {
		return 2;
	}
}
