package my.dorvitra;

import java.io.File;
import java.io.IOException;

import my.download.FileHandle;

import org.apache.commons.compress.archivers.zip.ZipFile;

/**
 * A zip archive nested in another archive: commons-compress's ZipFile kept among the other
 * archive handles (type 1).
 */
class ZipArchiveFile extends ZipFile implements FileHandle {
	private String path;

	ZipArchiveFile(File file, String encoding) throws IOException {
		super(file, encoding);
		path = file.getAbsolutePath();
	}

	@Override
	public void close() {
		try {
			super.close();
		} catch (IOException ignored) {
		}
	}

	@Override
	public String getFile() {
		return path;
	}

	@Override
	public int getType() {
		return 1;
	}

	@Override
	public boolean init(String file) {
		path = file;
		return true;
	}
}
