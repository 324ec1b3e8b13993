/*
 * Presents one content Uri as a single-page source of pages. Decoding goes through an ImageSource
 * built in loadPlaceholder. That ImageSource either reads the whole stream into memory or copies
 * it to a file in the cache directory, then hands it to BitmapUtils.decodeSource. preload,
 * loadTile and getPageMap all rely on that same full decode. Reading the data sets byteSize as a
 * side effect, so getDataSize returns 0 until some decode has run. Most other members return fixed
 * values.
 */
package my.download;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.apache.commons.compress.utils.IOUtils;

public class ContentPageSource implements PageSource {
    private Context context;
    private String fileName, mimeType;
    /**
     * Built lazily by getPageMap, with at most one entry at key 0 holding the decoded width and
     * height and no pixel data.
     */
    private HashMap pageCache;
    /**
     * Reset to 0 on every loadPlaceholder call and reported back by getWidth2.
     */
    int pageCount;
    Uri uri;
    /**
     * Written only inside the ImageSource's get, from the copied file length or the in-memory
     * array length.
     */
    long byteSize;

    public ContentPageSource(String fileName, String mimeType, Uri uri, Context context) {
        this.fileName = fileName;
        this.mimeType = mimeType;
        this.uri = uri;
        this.context = context;
    }

    @Override
    public String getName() {
        return fileName;
    }

    @Override
    public String getSourcePath() {
        // Fixed path whatever the Uri is.
        return "0/0";
    }

    @Override
    public int size() {
        return 1;
    }

    @Override
    public long getDataSize() {
        return byteSize;
    }

    @Override
    public void preload(PageSource.ImagePair slot, int targetWidth, int targetHeight, int orientation) {
        // Target size is ignored; the whole image is decoded and wrapped with a factor of 1, and
        // the slot is then marked as holding its requested page.
        slot.currentTile = BitmapUtils.wrapTile(loadPlaceholder(slot.pending, orientation), 1, orientation);
        slot.nextPage = slot.page;
    }

    @Override
    public void setRange(int range0, int range1) {

    }

    @Override
    public String getPageName(PageLocation location) {
        return getName();
    }

    @Override
    public int getWidth2() {
        return pageCount;
    }

    @Override
    public int getHeight2() {
        return 1;
    }

    @Override
    public int getBytesPerPixel() {
        return 1;
    }


    @Override
    public boolean isReady() {
        return false;
    }

    @Override
    public Context getContext() {
        return null;
    }

    @Override
    public ImageItem loadTile(PageLocation location, int targetWidth, int targetHeight, int orientation) {
        // Same decode as preload; targetWidth and targetHeight are unused.
        return BitmapUtils.wrapTile(loadPlaceholder(location, orientation), 1, orientation);
    }

    @Override
    public ImageItem loadPlaceholder(PageLocation location, int orientation) {
        ContentResolver resolver = context.getContentResolver();
        // Single-element arrays let the anonymous class assign these captured locals. They start
        // null on each loadPlaceholder call, so data is fetched once per call and reused only by
        // later get calls on the same ImageSource.
        final File[] cf = new File[]{null};
        final byte[][] bytes = {null};
        BitmapUtils.ImageSource is = new BitmapUtils.ImageSource() {
            @Override
            public int size() {
                // Returns 0 until get has loaded the data.
                if (getType() == 3) {
                    if (cf[0] != null) return Math.max(0, (int) cf[0].length());
                } else if (bytes[0] != null) return bytes[0].length;
                return 0;
            }

            @Override
            public Object get() {
                try {
                    // type 3 is served from a copy in the cache directory, type 1 from memory
                    if (getType() == 3) {
                        // Reuses the copy made by an earlier get on this ImageSource, but only if
                        // it is a non-empty regular file.
                        if (cf[0] != null && cf[0].isFile() && cf[0].length() > 0) {
                            byteSize = cf[0].length();
                            return cf[0];
                        }
                        cf[0] = new File(context.getCacheDir(), ("." + uri.toString() + "$" + fileName).replace(File.separatorChar, '$'));
                        FileOutputStream os = new FileOutputStream(cf[0]);
                        InputStream input = null;
                        try {
                            input = resolver.openInputStream(uri);
                            // Copies with a 32 KB buffer; both streams are closed in finally even
                            // if the copy throws.
                            IOUtils.copy(input, os, 32768);
                        } finally {
                            IOUtils.closeQuietly(os);
                            IOUtils.closeQuietly(input);
                        }
                        byteSize = cf[0].length();
                        return cf[0];
                    }
                    if (bytes[0] == null) {
                        InputStream input = resolver.openInputStream(uri);
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        byte[] buffer = new byte[4096];
                        int read;
                        try {
                            // The loop ends when read returns 0 or -1.
                            while ((read = input.read(buffer)) > 0)
                                out.write(buffer, 0, read);
                        } finally {
                            IOUtils.closeQuietly(input);
                        }
                        bytes[0] = out.toByteArray();
                        byteSize = bytes[0].length;
                    }
                    return bytes[0];
                } catch (Exception e) {
                    // Any failure, including an exception from opening or reading the stream,
                    // makes get return null instead of throwing.
                    return null;
                }
            }

            @Override
            public int getType() {
                // TIFF always takes the cache-file path; any other MIME type takes it only when
                // AppUtils reports its type order as unsupported, otherwise the data is held in
                // memory.
                if ("image/tiff".equals(mimeType)) return 3;
                return AppUtils.isUnsupportedFormat(AppUtils.getTypeOrder(mimeType)) ?
                        3 : 1;
            }

            @Override
            public String getName() {
                return fileName;
            }

            @Override
            public String getExtension() {
                return AppUtils.getExtension(fileName);
            }

            @Override
            public Object getOwner() {
                return null;
            }
        };
        pageCount = 0;

        BitmapUtils.currentDecodeId = 0;
        try {
            return BitmapUtils.decodeSource(is, -1, -1, MainActivity.decodeMode, 0);
        } catch (IOException e) {
            // A decode IOException becomes null, which getPageMap checks before using the result.
            return null;
        }
    }

    @Override
    public PageSource unwrap() {
        return null;
    }

    @Override
    public HashMap getPageMap() {
        if (pageCache == null) {
            pageCache = new HashMap();
            // Decodes the full image once just to learn its size. The map is kept even when
            // decoding fails and stays empty, so a failed decode is not retried.
            ImageItem dummyTile = loadPlaceholder(null, 0);
            if (dummyTile != null)
                pageCache.put(0, new ImageItem(dummyTile.width, dummyTile.height, null));
        }
        return pageCache;
    }


    @Override
    public PageLocation getPage(int index) {
        // Returns a new empty location on each call, whatever the index.
        return new PageLocation();
    }

    @Override
    public ImageItem getTileInfo(PageLocation location) {
        return new ImageItem();
    }

    @Override
    public PageLocation getPageAt(int index) {
        return null;
    }

    @Override
    public int getSplitCount() {
        return 0;
    }

    @Override
    public int getOrientation() {
        return 0;
    }

    @Override
    public int getPageIndex(PageLocation location) {
        return 0;
    }

    @Override
    public void close() {

    }

    @Override
    public Uri getUri() {
        return uri;
    }

}
