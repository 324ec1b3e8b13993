/*
 * Builds a PdfRenderer from a file descriptor and LoadParams, and passes any IOException from the
 * constructor on to the caller.
 */
package my.download;

import android.graphics.pdf.LoadParams;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.IOException;

public abstract class PdfRendererFactory2 {
    public static PdfRenderer createRenderer(ParcelFileDescriptor source, LoadParams loadParams)
            throws IOException {
        return new PdfRenderer(source, loadParams);
    }
}
