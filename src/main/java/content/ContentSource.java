package content;

import java.io.InputStream;

/**
 * A readable content with a known size: a remote file converted on the server (OneDrive's PDF
 * conversion) or a local one handed to the PDF export.
 */
public interface ContentSource {
    InputStream getInputStream();

    // the content length in bytes, 0 or less when unknown
    long getSize();
}
