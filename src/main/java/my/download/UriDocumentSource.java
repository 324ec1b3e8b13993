package my.download;

import android.app.Activity;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.compress.utils.IOUtils;

/**
 * An archive opened straight from a content Uri: the content is copied to the cache once, then
 * read as a local archive. Name and Uri stay those of the content.
 */
public class UriDocumentSource extends BitmapUtils {
	private final String name;
	private final Uri uri;

	public UriDocumentSource(String name, String mime, Uri uri, Activity activity) throws IOException {
		super(copyToCache(name, uri, activity), activity, null, false, 0);
		this.name = name;
		this.uri = uri;
	}

	private static File copyToCache(String name, Uri uri, Activity activity) throws IOException {
		File file = new File(activity.getCacheDir(), new File(name).getName());
		InputStream in = activity.getContentResolver().openInputStream(uri);
		if (in == null) throw new IOException("no content: " + uri);
		OutputStream out;
		try {
			out = new FileOutputStream(file);
		} catch (IOException e) {
			in.close();
			throw e;
		}
		try {
			IOUtils.copy(in, out);
		} finally {
			out.close();
			in.close();
		}
		return file;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public Uri getUri() {
		return uri;
	}
}
