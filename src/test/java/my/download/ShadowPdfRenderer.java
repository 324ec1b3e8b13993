package my.download;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.pdf.LoadParams;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

/**
 * Stands in for the host's android.graphics.pdf.PdfRenderer, whose pdfium library the Robolectric
 * host lacks. It reads the page count and the page sizes (MediaBox, in points) from the PDF file
 * and renders every page as a plain white bitmap, so the app's own PDF code runs over it.
 */
@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
	private static final Pattern OBJECT = Pattern.compile("\\d+\\s+\\d+\\s+obj(.*?)endobj", Pattern.DOTALL);
	private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");
	private static final Pattern MEDIA_BOX = Pattern.compile("/MediaBox\\s*\\[\\s*([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s*\\]");

	@RealObject PdfRenderer realRenderer;
	/** Width and height in points of each page, in file order. */
	final List<int[]> pageSizes = new ArrayList<>();

	@Implementation
	protected void __constructor__(ParcelFileDescriptor input) throws IOException {
		// The descriptor's offset is left as it is: the file is read at absolute positions.
		FileChannel channel = new FileInputStream(input.getFileDescriptor()).getChannel();
		ByteBuffer buffer = ByteBuffer.allocate((int) channel.size());
		while (buffer.hasRemaining() && channel.read(buffer, buffer.position()) > 0) ;
		String text = new String(buffer.array(), StandardCharsets.ISO_8859_1);
		if (!text.startsWith("%PDF")) throw new IOException("file not in PDF format or corrupted");
		int[] inherited = {612, 792};
		Matcher object = OBJECT.matcher(text);
		while (object.find()) {
			String body = object.group(1);
			Matcher box = MEDIA_BOX.matcher(body);
			int[] size = box.find() ? new int[]{
					Math.round(Float.parseFloat(box.group(3)) - Float.parseFloat(box.group(1))),
					Math.round(Float.parseFloat(box.group(4)) - Float.parseFloat(box.group(2)))} : null;
			if (PAGE.matcher(body).find()) pageSizes.add(size != null ? size : inherited);
			else if (size != null) inherited = size;
		}
	}

	@Implementation
	protected void __constructor__(ParcelFileDescriptor input, LoadParams params) throws IOException {
		__constructor__(input);
	}

	@Implementation
	protected int getPageCount() {
		return pageSizes.size();
	}

	@Implementation
	protected PdfRenderer.Page openPage(int index) {
		if (index < 0 || index >= pageSizes.size()) throw new IllegalArgumentException("Invalid page index");
		return Shadow.newInstance(PdfRenderer.Page.class, new Class<?>[]{PdfRenderer.class, int.class}, new Object[]{realRenderer, index});
	}

	@Implementation
	protected void close() {
	}

	/** A page of the stand-in: its size from the file, drawn white. */
	@Implements(PdfRenderer.Page.class)
	public static class ShadowPage {
		int index;
		int[] size;

		@Implementation
		protected void __constructor__(PdfRenderer renderer, int index) {
			this.index = index;
			this.size = ((ShadowPdfRenderer) Shadow.extract(renderer)).pageSizes.get(index);
		}

		@Implementation
		protected int getIndex() {
			return index;
		}

		@Implementation
		protected int getWidth() {
			return size[0];
		}

		@Implementation
		protected int getHeight() {
			return size[1];
		}

		@Implementation
		protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
			if (destClip == null) {
				destination.eraseColor(Color.WHITE);
				return;
			}
			Paint white = new Paint();
			white.setColor(Color.WHITE);
			new Canvas(destination).drawRect(destClip, white);
		}

		@Implementation
		protected List<?> getLinkContents() {
			return Collections.emptyList();
		}

		@Implementation
		protected void close() {
		}
	}
}
