package my.download;

import android.graphics.pdf.LoadParams;
import android.graphics.pdf.PdfRendererPreV;
import android.os.ParcelFileDescriptor;

import java.io.IOException;

public abstract class PdfRendererFactory {

    /**
     * Opens a PDF document for rendering.
     *
     * @param input   the ParcelFileDescriptor of the PDF file.
     * @param options the load options.
     * @return a PdfRendererPreV for the document.
     * @throws IOException     if the file cannot be read.
     */
    public static PdfRendererPreV openRenderer(ParcelFileDescriptor input, LoadParams options) throws IOException {
        // Only constructs the renderer. The caller owns the result and should close it.
        return new PdfRendererPreV(input, options);
    }
}
